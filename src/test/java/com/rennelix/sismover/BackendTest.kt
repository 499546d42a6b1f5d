/*
 * Runs the vote, the city survey and the opinion survey against ServidorBackend. The Firebase data
 * holds one quake, sgc_abc1, and the server starts with a vote count of 2 for it. Most tests open
 * MainActivity through Anfitrion, click real views and wait with Anfitrion.esperar for the
 * background replies. They then check the screen, the server's stored maps and the sv4_encuestas
 * preferences. Stopping the server in the middle of a test is how the failure paths are reached.
 * interfazSoloAceptaRutasConocidasYTraduceLosErrores instead calls ApiInterfazSv.post directly, to
 * check its route and error handling.
 */
package com.rennelix.sismover

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import backend.ServidorBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 4, 9 and 10 against the backend stand-in: the vote, the city and the opinion surveys. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * Date given to the seeded quake.
     */
    private val ahora = System.currentTimeMillis()
    /**
     * The server's starting count of 2 is what the button shows before any vote.
     */
    private val servidor = ServidorBackend(mutableMapOf("sgc_abc1" to 2L))

    @Before
    fun iniciar() {
        Anfitrion.iniciarProceso()
        // Stats are left null; the sismos node holds only sgc_abc1, magnitude 4.7 in Cali.
        Anfitrion.datos(null, JSONObject().put("sgc_abc1", Anfitrion.sismo(4.7, "Cali, Colombia", ahora)))
        servidor.iniciar()
    }

    @After
    fun detener() = servidor.detener()

    private fun encuestas(a: MainActivity) = a.getSharedPreferences("sv4_encuestas", Context.MODE_PRIVATE)

    @Test
    fun votoLoSentiConElConteoDelServidorYRecordado() {
        var a = Anfitrion.abrir().get()
        val boton = a.findViewById<Button>(R.id.svUltimoSenti)
        assertEquals("¿Lo sentiste? · 2", boton.text.toString())
        // The button is disabled at once and stays disabled after the reply, which brings the
        // server's new count of 3.
        boton.performClick()
        assertFalse(boton.isEnabled)
        Anfitrion.esperar { boton.text.toString() == "Lo sentiste · 3" }
        assertFalse(boton.isEnabled)
        assertEquals(3L, servidor.votos["sgc_abc1"])
        // A second open must read the vote back: the button shows the voted text and stays
        // disabled.
        a = Anfitrion.abrir().get()
        val otra = a.findViewById<Button>(R.id.svUltimoSenti)
        assertTrue(otra.text.startsWith("Lo sentiste · "))
        assertFalse(otra.isEnabled)
    }

    @Test
    fun votoFallidoAvisaYDevuelveElBoton() {
        val a = Anfitrion.abrir().get()
        // With the server down, the vote fails; the toast appears and the button returns to its
        // old count and enabled state.
        servidor.detener()
        val boton = a.findViewById<Button>(R.id.svUltimoSenti)
        boton.performClick()
        Anfitrion.esperar { boton.isEnabled }
        assertEquals("No se pudo registrar. Intenta más tarde.", ShadowToast.getTextOfLatestToast())
        assertEquals("¿Lo sentiste? · 2", boton.text.toString())
    }

    @Test
    fun interfazSoloAceptaRutasConocidasYTraduceLosErrores() {
        // post refuses unknown routes and an id containing a slash with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ApiInterfazSv.post("suscribir") }
        assertThrows(IllegalArgumentException::class.java) { ApiInterfazSv.post("lo-senti?id=a/b") }
        assertEquals(3L, ApiInterfazSv.post("lo-senti?id=sgc_abc1").getLong("loSenti"))
        // A server error for an unknown id comes back as IllegalStateException with a readable
        // message.
        val noEsta = assertThrows(IllegalStateException::class.java) { ApiInterfazSv.post("lo-senti?id=sgc_zzz9") }
        assertEquals("El sismo ya no está disponible.", noEsta.message)
        val recibo = assertThrows(IllegalStateException::class.java) {
            // A ciudad request whose receipt the server does not accept gets the receipt-specific
            // message.
            ApiInterfazSv.post("ciudad", JSONObject().put("instalacion", "x1").put("ciudad", "Cali")
                .put("recibo", JSONObject().put("numero", 7)).put("autorizo", true))
        }
        assertEquals("No se pudo confirmar el recibo. Contacta atención si persiste.", recibo.message)
        val otro = assertThrows(IllegalStateException::class.java) {
            // Any other failure, here 9 stars, shares the generic save message.
            ApiInterfazSv.post("opinion", JSONObject().put("estrellas", 9))
        }
        assertEquals("No se pudo guardar. Intenta más tarde.", otro.message)
    }

    @Test
    fun ciudadConConsentimientoReciboYPendienteReenviado() {
        val a = Anfitrion.abrir().get()
        a.findViewById<Button>(R.id.svCiudad).performClick()
        var (d, titulo) = Anfitrion.dialogo()
        assertEquals("¿En qué ciudad estás? (opcional)", titulo)
        val msg = d.findViewById<TextView>(R.id.svCiudadMsg)
        d.findViewById<Spinner>(R.id.svCiudadLista).setSelection(CIUDADES_SV.indexOf("Cali"))
        d.findViewById<Button>(R.id.svCiudadGuardar).performClick()
        // Saving without consent only shows a hint and sends nothing.
        assertEquals("Marca la autorización si deseas guardar.", msg.text.toString())
        d.findViewById<CheckBox>(R.id.svCiudadConsent).isChecked = true
        d.findViewById<Button>(R.id.svCiudadGuardar).performClick()
        Anfitrion.esperar { msg.text.toString() == "Elección guardada. Tus alertas no cambian." }
        // The server keys choices by installation id, and exactly one was stored.
        val instalacion = servidor.ciudades.keys.single()
        assertEquals("Cali", servidor.ciudades[instalacion]!!.getString("ciudad"))
        // The app keeps the server's reply as ciudad_recibo, the receipt it sends back with the
        // next choice.
        assertEquals(servidor.ciudades[instalacion].toString(), encuestas(a).getString("ciudad_recibo", null))
        d.dismiss()

        // The next choice brings the receipt back; with the server down it stays pending.
        servidor.detener()
        a.findViewById<Button>(R.id.svCiudad).performClick()
        d = Anfitrion.dialogo().first
        // The dialog preselects the last saved city.
        assertEquals(CIUDADES_SV.indexOf("Cali"), d.findViewById<Spinner>(R.id.svCiudadLista).selectedItemPosition)
        d.findViewById<Spinner>(R.id.svCiudadLista).setSelection(CIUDADES_SV.indexOf("Palmira"))
        d.findViewById<CheckBox>(R.id.svCiudadConsent).isChecked = true
        d.findViewById<Button>(R.id.svCiudadGuardar).performClick()
        // The save button coming back enabled marks the failed send as finished.
        Anfitrion.esperar { d.findViewById<Button>(R.id.svCiudadGuardar).isEnabled }
        // The unsent choice is kept in the ciudad_pendiente preference.
        val pendiente = encuestas(a).getString("ciudad_pendiente", null)!!
        d.dismiss()

        servidor.iniciar()
        a.findViewById<Button>(R.id.svCiudad).performClick()
        d = Anfitrion.dialogo().first
        // With a pending choice, the dialog locks the city list and offers only to confirm that
        // choice.
        assertEquals("Hay una elección pendiente. Confírmala antes de cambiarla.",
            d.findViewById<TextView>(R.id.svCiudadMsg).text.toString())
        assertFalse(d.findViewById<Spinner>(R.id.svCiudadLista).isEnabled)
        d.findViewById<CheckBox>(R.id.svCiudadConsent).isChecked = true
        d.findViewById<Button>(R.id.svCiudadGuardar).performClick()
        Anfitrion.esperar { d.findViewById<TextView>(R.id.svCiudadMsg).text.toString() == "Elección guardada. Tus alertas no cambian." }
        assertEquals("Palmira", JSONObject(pendiente).getString("ciudad"))
        // The server records the resent choice as number 2 for the same installation, with Palmira
        // replacing Cali.
        assertEquals(2, servidor.ciudades[instalacion]!!.getInt("numero"))
        assertEquals("Palmira", servidor.ciudades[instalacion]!!.getString("ciudad"))
        // Once it is confirmed, the pending entry is removed.
        assertFalse(encuestas(a).contains("ciudad_pendiente"))
    }

    @Test
    fun opinionDeUnaCincoEstrellasConConsentimientoYGracias() {
        val a = Anfitrion.abrir().get()
        a.findViewById<Button>(R.id.svCalificar).performClick()
        var (d, titulo) = Anfitrion.dialogo()
        assertEquals("Califica SISMO VER", titulo)
        val msg = d.findViewById<TextView>(R.id.svOpinionMsg)
        val enviar = d.findViewById<Button>(R.id.svOpinionEnviar)
        d.findViewById<CheckBox>(R.id.svOpinionConsent).isChecked = true
        enviar.performClick()
        // Consent with zero stars is refused.
        assertEquals("Selecciona de 1 a 5 estrellas y autoriza si deseas enviar.", msg.text.toString())
        d.findViewById<RatingBar>(R.id.svEstrellas).rating = 4f
        d.findViewById<CheckBox>(R.id.svOpinionConsent).isChecked = false
        // Clearing the message proves that the next refusal is written anew.
        msg.text = ""
        enviar.performClick()
        assertEquals("Selecciona de 1 a 5 estrellas y autoriza si deseas enviar.", msg.text.toString())
        d.findViewById<CheckBox>(R.id.svOpinionConsent).isChecked = true
        d.findViewById<EditText>(R.id.svComentario).setText("Muy útil")
        enviar.performClick()
        Anfitrion.esperar { msg.text.toString() == "Gracias por tu opinión. Ya registraste una calificación." }
        // Exactly one opinion reached the server, carrying the 4 stars and the comment.
        assertEquals(4, servidor.opiniones.single().getInt("estrellas"))
        assertEquals("Muy útil", servidor.opiniones.single().getString("comentario"))
        d.dismiss()
        a.findViewById<Button>(R.id.svCalificar).performClick()
        d = Anfitrion.dialogo().first
        // After one rating, the dialog hides the stars and shows only the thanks.
        assertEquals(View.GONE, d.findViewById<RatingBar>(R.id.svEstrellas).visibility)
        assertEquals("Gracias por tu opinión. Ya registraste una calificación.",
            d.findViewById<TextView>(R.id.svOpinionMsg).text.toString())
    }
}
