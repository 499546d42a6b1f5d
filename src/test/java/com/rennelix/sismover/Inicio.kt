/*
 * The start (README): under Robolectric, starts the host's process services and the backend
 * stand-in, opens MainActivity with the Realtime Database stand-in reading the file that
 * -Dbasedatos names, prints what the screen shows and saves target/inicio.png.
 */
package com.rennelix.sismover

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.ServidorBackend
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics lets the view tree draw into a real bitmap; the qualifiers give a 400 by 1500 dp
 * screen, tall enough to lay out the whole list.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1500dp")
class Inicio {
    @Test
    fun iniciar() {
        Anfitrion.iniciarProceso()
        // The JSON file named by -Dbasedatos is read, and its sismos node, when present, seeds the
        // server's vote counts.
        val sismos = JSONObject(File(System.getProperty("basedatos")).readText()).optJSONObject("sismos")
        // Each quake id maps to its loSenti, or 0 when that field is missing; with no sismos node
        // the map is null and orEmpty gives an empty one.
        val votos = sismos?.keys()?.asSequence()?.associateWith { sismos.getJSONObject(it).optLong("loSenti") }
        // iniciar returns the server itself, so the finally block can stop it even when a step
        // fails.
        val servidor = ServidorBackend(votos.orEmpty().toMutableMap()).iniciar()
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Idling runs the posted work, so the printed texts reflect the loaded data.
            shadowOf(Looper.getMainLooper()).idle()
            fun texto(id: Int) = a.findViewById<TextView>(id).text
            println("Estado:      ${texto(R.id.svEstadoTitulo)} — ${texto(R.id.svEstadoDetalle)}")
            println("Suscritos:   ${texto(R.id.statSuscritos)}   Hoy: ${texto(R.id.statHoy)}")
            println("Último:      ${texto(R.id.svUltimoMag)} · ${texto(R.id.svUltimoLugar)} · ${texto(R.id.svUltimoMeta)}")
            val lista = a.findViewById<ViewGroup>(R.id.listaSismos)
            for (i in 0 until lista.childCount) {
                val fila = lista.getChildAt(i)
                // Rows with badgeMag are quake rows; any other child is printed as a TextView, and
                // the cast fails if it is not one.
                println("Fila:        " + (fila.findViewById<TextView>(R.id.badgeMag)?.let {
                    "${it.text} · ${fila.findViewById<TextView>(R.id.txtLugar).text} · ${fila.findViewById<TextView>(R.id.txtDetalle).text}"
                } ?: (fila as TextView).text))
            }
            // The list toggle is printed only while it is visible.
            a.findViewById<TextView>(R.id.btnDesplegar).takeIf { it.visibility == View.VISIBLE }
                ?.let { println("Lista:       ${it.text}") }
            println("Versión:     ${texto(R.id.txtVersion)}")
            val raiz = a.window.decorView
            // The bitmap takes the decor view's laid-out size, and drawing the view into it gives
            // the screenshot written as PNG.
            val imagen = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
            raiz.draw(Canvas(imagen))
            File("target/inicio.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura:     target/inicio.png")
        } finally {
            servidor.detener()
        }
    }
}
