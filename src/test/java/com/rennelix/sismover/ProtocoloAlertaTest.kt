/*
 * Unit checks of ProtocoloAlerta. clave turns a message map plus a current time into a
 * deduplication key, or null when the message must be ignored. aceptar admits each message once
 * and prunes seen records older than 24 hours.
 */
package com.rennelix.sismover

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProtocoloAlertaTest {
    /**
     * A fixed clock makes the time bounds exact; the base message is 60 s old.
     */
    private val ahora = 50_000_000L
    private val sirena = mapOf("modo" to "sirena", "tipo" to "sismo", "magnitud" to "4.6",
        "lugar" to "Cali, Colombia", "lat" to "3.4", "lng" to "-76.5", "fecha" to "${ahora - 60_000}")

    /**
     * Copies the base message, then applies each change: a null value removes the key, any other
     * value replaces it.
     */
    private fun clave(vararg cambios: Pair<String, String?>) =
        ProtocoloAlerta.clave(sirena.toMutableMap().apply {
            cambios.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) }
        }, ahora)

    @Test
    fun reglasDeLaClave() {
        // A valid siren alert is keyed as fecha|lugar|magnitud|modo.
        assertEquals("${ahora - 60_000}|Cali, Colombia|4.6|sirena", clave())
        assertNull(clave("modo" to "fuerte"))
        // Null when more than 300 s in the future, older than 3 hours, magnitude 4.5, or a place
        // outside Colombia.
        assertNull(clave("fecha" to "${ahora + 301_000}"))
        assertNull(clave("fecha" to "${ahora - 3 * 3_600_000 - 1}"))
        assertNull(clave("magnitud" to "4.5"))
        assertNull(clave("lugar" to "Quito, Ecuador"))
        assertNull(clave("lng" to "-60"))
        assertNull(clave("lat" to null))
        // Dropping tipo together with lat makes the missing latitude acceptable again.
        assertEquals("${ahora - 60_000}|Cali, Colombia|4.6|sirena", clave("tipo" to null, "lat" to null))
        assertNull(clave("modo" to "silencioso"))
        // A silent message with idAlerta is keyed by that id, even at 5.0 in Ecuador.
        assertEquals("x", clave("modo" to "silencioso", "magnitud" to "5.0", "lugar" to "Quito, Ecuador", "idAlerta" to "x"))
        // A prueba is accepted only when titulo is "PRUEBA 1".
        assertNull(clave("tipo" to "prueba", "idAlerta" to "p1", "titulo" to "Simulacro"))
        assertEquals("p1", clave("tipo" to "prueba", "idAlerta" to "p1", "titulo" to "PRUEBA 1"))
        assertNull(clave("tipo" to "aviso"))
        assertNull(clave("modo" to "silencioso", "tipo" to "ubicacion_dudosa", "magnitud" to "4.5"))
    }

    @Test
    fun aceptaCadaAvisoUnaVezEn24Horas() {
        val ctx = RuntimeEnvironment.getApplication()
        val aviso = sirena + ("fecha" to "${System.currentTimeMillis()}")
        val vistas = ctx.getSharedPreferences("alertas_vistas", 0)
        // "viejo" is 25 hours old and must be pruned; "reciente" is one hour old and stays.
        vistas.edit().putLong("viejo", System.currentTimeMillis() - 25 * 3_600_000L)
            .putLong("reciente", System.currentTimeMillis() - 3_600_000L).commit()
        assertTrue(ProtocoloAlerta.aceptar(ctx, aviso))
        assertFalse(ProtocoloAlerta.aceptar(ctx, aviso))
        assertFalse(vistas.contains("viejo"))
        assertTrue(vistas.contains("reciente"))
    }
}
