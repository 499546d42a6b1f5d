/*
 * Opens MainActivity and clicks the guide, Estoy bien, link and sound-test buttons. It checks the
 * dialogs they show, the shared text, the URLs started and the tone played. compartido pulls the
 * shared text out of the chooser that each share starts.
 */
package com.rennelix.sismover

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** Jobs 7 and 8: the guide, "Estoy bien", the links and the local sound test. */
@RunWith(RobolectricTestRunner::class)
class GuiaYSonidoTest {
    @Before
    fun proceso() = Anfitrion.iniciarProceso()

    /**
     * Takes the next started activity, which must be a chooser, and returns the EXTRA_TEXT of the
     * intent it wraps.
     */
    private fun compartido(a: MainActivity): String {
        val selector = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        return selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun guiaEstoyBienYEnlaces() {
        val a = Anfitrion.abrir().get()
        a.findViewById<Button>(R.id.svGuia).performClick()
        val (guia, titulo) = Anfitrion.dialogo()
        assertEquals("Qué hacer ante un sismo", titulo)
        a.findViewById<Button>(R.id.svGuia).performClick()
        // A second click must bring back the same guide dialog instead of opening another.
        assertSame(guia, Anfitrion.dialogo().first)
        guia.findViewById<Button>(R.id.svGuiaEstoyBien).performClick()
        assertEquals("Estoy bien. Me encuentro a salvo.", compartido(a))
        guia.findViewById<Button>(R.id.svGuiaFuente).performClick()
        // The guide's source button starts a view of URL_GUIA_SV.
        assertEquals(URL_GUIA_SV, shadowOf(a).nextStartedActivity.dataString)
        guia.dismiss()

        a.findViewById<Button>(R.id.svEstoyBien).performClick()
        assertEquals("Estoy bien. Me encuentro a salvo.", compartido(a))
        a.findViewById<Button>(R.id.svGoogle).performClick()
        assertEquals(URL_GOOGLE_ALERTAS, shadowOf(a).nextStartedActivity.dataString)
        // checkActivities(true) makes starting an activity that nothing resolves throw, so the
        // second link click must end in the error toast.
        shadowOf(a.application).checkActivities(true)
        a.findViewById<Button>(R.id.svGoogle).performClick()
        assertEquals("No se pudo abrir el enlace.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pruebaDeSonidoPreguntaYSuenaUnTonoDeAlarma() {
        val a = Anfitrion.abrir().get()
        val probar = a.findViewById<Button>(R.id.svProbarSonido)
        probar.performClick()
        var (d, titulo) = Anfitrion.dialogo()
        assertEquals("Prueba de sonido local", titulo)
        (d as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling plays no tone.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

        probar.performClick()
        d = Anfitrion.dialogo().first
        (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tono = ShadowToneGenerator.getPlayedTones().single()
        assertEquals(53, tono.type())
        assertEquals(Duration.ofMillis(1800), tono.duration())
        // The button stays disabled while the 1800 ms tone plays; 1900 ms of looper time enables
        // it again.
        assertFalse(probar.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertTrue(probar.isEnabled)
    }
}
