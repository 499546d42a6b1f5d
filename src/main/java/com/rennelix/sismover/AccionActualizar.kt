/*
 * Gives each install one random identifier, kept in private preferences, and accepts an intent
 * only if its extra carries that same value.
 */
package com.rennelix.sismover

import android.content.Context
import android.content.Intent
import java.util.UUID

// Identificador (nonce) que acompaña a las acciones de actualizar, para
// aceptar solo las que lo traen.

object AccionActualizar {

    // Identificador de este teléfono. Se crea una vez y queda guardado;
    // así cada teléfono tiene el suyo.
    @Synchronized
    fun nonce(c: Context): String {
        val prefs = c.getSharedPreferences("sv_accion_actualizar", Context.MODE_PRIVATE)
        // The first call creates the value and writes it with commit(), and later calls read it
        // back. @Synchronized stops two first calls from storing different values.
        return prefs.getString("nonce", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("nonce", it).commit()
        }
    }

    // ¿La acción trae el mismo identificador de este teléfono?
    // Si trae otro (o nada), no es válida.
    fun valida(c: Context, i: Intent): Boolean =
        i.getStringExtra("sv_actualizar_nonce") == nonce(c)
}
