/*
 * Drives MainActivity under Robolectric with data given through Anfitrion.datos, one stats object
 * and one earthquakes object. It checks the texts, counters, list rows, colours and intents the
 * screen shows. Data is set either before the activity opens or while it runs. In the second case
 * the tests poll with Anfitrion.esperar until the screen reflects the change. All timestamps
 * derive from one ahora captured per test instance, so ages such as "hace 4 min" come out exact.
 */
package com.rennelix.sismover

import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 3: the main screen's status, counters, list, latest card and detail dialog. */
@RunWith(RobolectricTestRunner::class)
class PantallaPrincipalTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own reference time.
     */
    private val ahora = System.currentTimeMillis()

    @Before
    fun proceso() = Anfitrion.iniciarProceso()

    /**
     * suscritos 120 and hoy 7 are fixed. ultimoCiclo is the last check time, and sgcOk and usgsOk
     * both get the same fuentes time, so one argument marks both sources fresh or stale together.
     */
    private fun stats(ciclo: Long, fuentes: Long) = JSONObject().put("suscritos", 120).put("hoy", 7)
        .put("ultimoCiclo", ciclo).put("sgcOk", fuentes).put("usgsOk", fuentes)

    private fun texto(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Reads the place of each list row. A row without txtLugar is read as a plain TextView, which
     * is how the single empty-filter message appears.
     */
    private fun filas(a: MainActivity): List<String> {
        val lista = a.findViewById<LinearLayout>(R.id.listaSismos)
        return (0 until lista.childCount).map {
            lista.getChildAt(it).findViewById<TextView>(R.id.txtLugar)?.text?.toString()
                ?: (lista.getChildAt(it) as TextView).text.toString()
        }
    }

    @Test
    fun abreConVersionContadoresYEstadoDelServidor() {
        // Check 4 minutes old and sources 8 minutes old: the title is "vigilando" and both sources
        // read "reciente".
        Anfitrion.datos(stats(ahora - 4 * 60_000, ahora - 8 * 60_000), null)
        val a = Anfitrion.abrir().get()
        assertEquals("SISMO VER · versión 1.0", texto(a, R.id.txtVersion))
        assertEquals("120", texto(a, R.id.statSuscritos))
        assertEquals("7", texto(a, R.id.statHoy))
        assertEquals("SISMO VER vigilando", texto(a, R.id.svEstadoTitulo))
        assertEquals("Última revisión hace 4 min · SGC reciente / USGS reciente", texto(a, R.id.svEstadoDetalle))
    }

    @Test
    fun estadoDelServidorSegunRevisionFuentesYConexion() {
        val a = Anfitrion.abrir().get()
        // A check 7 minutes old is no longer confirmed even though both sources are fresh.
        Anfitrion.datos(stats(ahora - 7 * 60_000, ahora), null)
        Anfitrion.esperar { texto(a, R.id.statHoy) == "7" }
        assertEquals("Revisión no confirmada", texto(a, R.id.svEstadoTitulo))
        // A fresh check with sources 11 minutes old keeps the unconfirmed title, and both sources
        // read "sin confirmar", so source freshness runs out between 8 and 11 minutes.
        Anfitrion.datos(stats(ahora, ahora - 11 * 60_000), null)
        Anfitrion.esperar { texto(a, R.id.svEstadoDetalle).startsWith("Última revisión hace 0 min") }
        assertEquals("Revisión no confirmada", texto(a, R.id.svEstadoTitulo))
        assertEquals("Última revisión hace 0 min · SGC sin confirmar / USGS sin confirmar",
            texto(a, R.id.svEstadoDetalle))
        // Writing false to .info/connected makes the title report that there is no confirmed
        // connection.
        FirebaseDatabase.getInstance("https://sv-database.example").getReference(".info/connected").setValue(false)
        Anfitrion.esperar { texto(a, R.id.svEstadoTitulo) == "Sin conexión confirmada" }
        // Clearing the stats resets the counters to 0 and replaces the revision age with "Sin
        // registro de revisión".
        Anfitrion.datos(null, null)
        Anfitrion.esperar { texto(a, R.id.statSuscritos) == "0" }
        assertEquals("Sin registro de revisión · SGC sin confirmar / USGS sin confirmar", texto(a, R.id.svEstadoDetalle))
    }

    @Test
    fun listaRecienteConFiltrosDesplegarYColores() {
        // Five SGC quakes of magnitude 4.1 to 4.5, each one second older than the one before, plus
        // a USGS quake in Ecuador and a newer Colombian entry without a magnitude.
        val sismos = JSONObject()
        (1..5).forEach { sismos.put("sgc_$it", Anfitrion.sismo(4.0 + it / 10.0, "Lugar $it, Colombia", ahora - it * 1000L)) }
        sismos.put("usgs_fuera", Anfitrion.sismo(5.6, "Costa, Ecuador", ahora, "USGS"))
        sismos.put("sin_magnitud", Anfitrion.sismo(null, "Meta, Colombia", ahora + 1000))
        Anfitrion.datos(null, sismos)
        val a = Anfitrion.abrir().get()
        // The collapsed list shows the three newest Colombian quakes. The newer entry without a
        // magnitude is absent, and so is the Ecuador one.
        assertEquals(listOf("Lugar 1, Colombia", "Lugar 2, Colombia", "Lugar 3, Colombia"), filas(a))
        val desplegar = a.findViewById<TextView>(R.id.btnDesplegar)
        assertEquals("Ver todos los sismos ▾", desplegar.text.toString())
        // Expanding shows all five, and the toggle text flips to "Ver menos".
        desplegar.performClick()
        assertEquals(5, filas(a).size)
        assertEquals("Ver menos ▴", desplegar.text.toString())

        // With country option 1 the Ecuador quake heads a list of three rows.
        a.findViewById<Spinner>(R.id.svPais).setSelection(1)
        Anfitrion.esperar { filas(a).first() == "Costa, Ecuador" }
        assertEquals(3, filas(a).size)
        val badge = a.findViewById<LinearLayout>(R.id.listaSismos).getChildAt(0).findViewById<TextView>(R.id.badgeMag)
        assertEquals("5.6", badge.text.toString())
        // The 5.6 badge is painted rojo_claro.
        assertEquals(ContextCompat.getColor(a, R.color.rojo_claro), badge.currentTextColor)

        // Magnitude option 2 leaves only the 5.6 row.
        a.findViewById<Spinner>(R.id.svMagnitud).setSelection(2)
        Anfitrion.esperar { filas(a).size == 1 }
        assertEquals(listOf("Costa, Ecuador"), filas(a))
        // Returning to country option 0 with that magnitude filter still set leaves no quake,
        // shown as the single message row.
        a.findViewById<Spinner>(R.id.svPais).setSelection(0)
        Anfitrion.esperar { filas(a) == listOf("Sin sismos para estos filtros.") }
    }

    @Test
    fun tarjetaDelUltimoYDetalleConPaginaOficial() {
        // Mesa (5.1, USGS) is the newest Colombian quake and fills the latest card. The Japan
        // quake is newer but is not used for the card.
        val sismos = JSONObject()
            .put("usgs_us7000abc", Anfitrion.sismo(5.1, "Mesa, Santander, Colombia", ahora, "USGS"))
            .put("usgs_otro.id", Anfitrion.sismo(4.2, "Uramita, Colombia", ahora - 1000, "USGS"))
            .put("sgc_1", Anfitrion.sismo(3.9, "Cali, Valle, Colombia", ahora - 2000))
            .put("usgs_fuera", Anfitrion.sismo(6.0, "Japón", ahora + 5000, "USGS"))
        Anfitrion.datos(null, sismos)
        val a = Anfitrion.abrir().get()
        assertEquals("5.1", texto(a, R.id.svUltimoMag))
        assertEquals("Mesa, Santander, Colombia", texto(a, R.id.svUltimoLugar))
        // The meta line joins time text, depth in km and source, in that order.
        assertEquals("f$ahora · 10.0 km · USGS", texto(a, R.id.svUltimoMeta))

        val oficiales = mutableListOf<String>()
        // Pass 0 opens the detail from the card, and passes 1 and 2 open list rows 1 and 2
        // (Uramita and Cali). Each detail's official-page button starts an activity, and its URL
        // is collected.
        for (i in 0..2) {
            if (i == 0) a.findViewById<Button>(R.id.svUltimoDetalle).performClick()
            else a.findViewById<LinearLayout>(R.id.listaSismos).getChildAt(i).performClick()
            val (d, titulo) = Anfitrion.dialogo()
            if (i == 0) {
                assertEquals("Detalle del sismo", titulo)
                assertEquals("5.1 · MAGNITUD", d.findViewById<TextView>(R.id.svDetalleMag).text.toString())
                assertEquals("Mesa, Santander, Colombia", d.findViewById<TextView>(R.id.svDetalleLugar).text.toString())
                // Latitude 4.5 and longitude -74.1 are the coordinates this record carries.
                assertTrue(d.findViewById<TextView>(R.id.svDetalleMeta).text.endsWith("Latitud: 4.5 · Longitud: -74.1"))
                assertEquals("Fuente: USGS", d.findViewById<TextView>(R.id.svDetalleFuente).text.toString())
            }
            d.findViewById<Button>(R.id.svDetalleOficial).performClick()
            oficiales.add(shadowOf(a).nextStartedActivity.dataString!!)
            d.dismiss()
        }
        // A usgs_ key with a plain id links to that event's page, a key whose id contains a dot
        // falls back to the USGS map, and an sgc_ key links to the SGC list.
        assertEquals(listOf(
            "https://earthquake.usgs.gov/earthquakes/eventpage/us7000abc/executive",
            "https://earthquake.usgs.gov/earthquakes/map/",
            "https://www.sgc.gov.co/sismos"), oficiales)
    }
}
