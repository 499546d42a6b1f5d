/*
 * Starts AlertaSismoService under Robolectric with a phrase and repeat counts. It checks that the
 * service raises the alarm stream to its maximum, plays the siren and speaks the phrase, then
 * restores the earlier volume when it stops. Each test starts from an alarm volume of 3, so seeing
 * 3 again proves the restore. The last test shows that the app itself restores the volume when the
 * service never got to stop.
 */
package com.rennelix.sismover

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** Job 12: the alert service as the host runs it. */
@RunWith(RobolectricTestRunner::class)
class AlertaSismoServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    /**
     * Every alert is expected to raise the alarm stream to this value.
     */
    private val maximo = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)

    @Before
    fun volumenBajo() {
        Anfitrion.iniciarProceso()
        // 3 is below the maximum, so both the raise and the restore can be seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
    }

    /**
     * Passing an existing controller sends another start command to the same service instead of
     * creating a new one.
     */
    private fun alerta(c: ServiceController<AlertaSismoService>? = null, sirenas: Int = 1, voces: Int = 2) =
        (c ?: Robolectric.buildService(AlertaSismoService::class.java).create()).withIntent(
            Intent(app, AlertaSismoService::class.java).putExtra("frase", "Sismo magnitud 4.8, Cali")
                .putExtra("rep_sirena", sirenas).putExtra("rep_voz", voces)).startCommand(0, 1)

    private fun volumen() = audio.getStreamVolume(AudioManager.STREAM_ALARM)

    @Test
    fun subeElVolumenSuenaLaSirenaHablaYLoDevuelve() {
        val c = alerta()
        assertEquals(maximo, volumen())
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine never reports init on its own, and the service speaks only after
        // success is reported.
        voz.onInitListener.onInit(TextToSpeech.SUCCESS)
        Anfitrion.esperar { voz.spokenTextList.size == 2 }
        // One siren repeat plays a single tone of 4000 ms.
        assertEquals(Duration.ofMillis(4000), ShadowToneGenerator.getPlayedTones().single().duration())
        assertEquals(listOf("Sismo magnitud 4.8, Cali", "Sismo magnitud 4.8, Cali"), voz.spokenTextList)
        // The host's engine reports each phrase as spoken; the service stops after the last one.
        Anfitrion.esperar { shadowOf(c.get()).isStoppedBySelf }
        assertEquals(3, volumen())
    }

    @Test
    fun segundaAlertaConservaElVolumenDeLaPrimeraYSeCierraALos60Segundos() {
        val c = alerta(sirenas = 0)
        // A second command arrives while the first is active; the volume restored at the end must
        // still be the 3 saved by the first.
        alerta(c, sirenas = 0)
        assertEquals(maximo, volumen())
        // With no siren and a speech engine that never inits, only the 60-second limit can stop
        // the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertEquals(3, volumen())
    }

    @Test
    fun trasUnCierreAbruptoLaAppDevuelveElVolumen() {
        alerta(sirenas = 0)
        assertEquals(maximo, volumen())
        // The process dies with the service: a new process starts with no alert running.
        AlertaSismoService::class.java.getDeclaredField("servicioActivo").apply { isAccessible = true }.setBoolean(null, false)
        Anfitrion.abrir()
        assertEquals(3, volumen())
        // The restore also removes the anterior key from the volumen_alerta preferences.
        assertFalse(app.getSharedPreferences("volumen_alerta", Context.MODE_PRIVATE).contains("anterior"))
    }
}
