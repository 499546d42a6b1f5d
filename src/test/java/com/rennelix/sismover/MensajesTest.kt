/*
 * Checks under Robolectric how the app reacts to incoming push messages: which notification id and
 * channel each message produces, whether AlertaSismoService is started and with which extras, and
 * when a repeated, late or out-of-range message is dropped. Each test resets the process through
 * Anfitrion.iniciarProceso, delivers key/value pairs with Anfitrion.entregar, then reads the
 * results back from the shadowed NotificationManager, the started-services queue, and the toasts
 * and dialogs shown. The update test also runs a ServidorBackend on a temporary version file and
 * stops it in finally, since that server binds a fixed local port.
 */
package com.rennelix.sismover

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import backend.ServidorBackend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 11, 13 and 14: push messages as Google Play services hands them to the app. */
@RunWith(RobolectricTestRunner::class)
class MensajesTest {
    /**
     * The application and its NotificationManager are shared by all helpers; the shadow keeps
     * posted notifications by id, so later reads of id 1, 2 or 31 see what the last delivery
     * posted.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    @Before
    fun proceso() {
        Anfitrion.iniciarProceso()
    }

    /** The alert service that the messages started, if any, past the library's token binds. */
    private fun alertaIniciada(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == AlertaSismoService::class.java.name }

    /**
     * Builds a siren earthquake message, magnitude 4.8 by default, one minute old, at latitude 3.4
     * and longitude -76.5; fecha is computed from the wall clock, so the message is hace
     * milliseconds old when delivered. Each test overrides one field to push the message across
     * one acceptance rule.
     */
    private fun sismo(lugar: String, magnitud: String = "4.8", modo: String = "sirena", hace: Long = 60_000, lat: String = "3.4") =
        arrayOf("modo" to modo, "tipo" to "sismo", "magnitud" to magnitud, "lugar" to lugar, "profundidad" to "10",
            "lat" to lat, "lng" to "-76.5", "fecha" to (System.currentTimeMillis() - hace).toString())

    @Test
    fun alertaDeSirenaUnaSolaVezConSuCanalYRepeticiones() {
        val cali = sismo("Cali, Colombia")
        Anfitrion.entregar(*cali)
        // A local siren alert is posted as notification 1 on CANAL_LOCAL and carries a full-screen
        // intent.
        val n = shadowOf(nm).getNotification(1)
        assertEquals(CANAL_LOCAL, n.channelId)
        assertNotNull(n.fullScreenIntent)
        val alerta = alertaIniciada()!!
        // With depth 10 the spoken phrase ends in "superficial".
        assertEquals("Sismo magnitud 4.8, Cali, Colombia, profundidad 10 kilómetros, superficial",
            alerta.getStringExtra("frase"))
        // A local alert repeats the siren 4 times and the voice 2 times; the national case below
        // expects 1 and 1.
        assertEquals(4, alerta.getIntExtra("rep_sirena", 0))
        assertEquals(2, alerta.getIntExtra("rep_voz", 0))

        // The same message a second time starts no alert, because each message is accepted only
        // once.
        Anfitrion.entregar(*cali)
        assertNull(alertaIniciada())

        // Only lugar differs from the Cali message, yet the notification moves to CANAL_NACIONAL,
        // so the channel choice depends on the place text.
        Anfitrion.entregar(*sismo("San Calixto, Norte de Santander, Colombia"))
        assertEquals(CANAL_NACIONAL, shadowOf(nm).getNotification(1).channelId)
        val nacional = alertaIniciada()!!
        assertEquals(1, nacional.getIntExtra("rep_sirena", 0))
        assertEquals(1, nacional.getIntExtra("rep_voz", 0))

        // Each message changes one field (latitude 20.0, an age of four hours, magnitude 4.5), and
        // none of them may start the alert.
        Anfitrion.entregar(*sismo("Pasto, Colombia", lat = "20.0"))
        Anfitrion.entregar(*sismo("Neiva, Colombia", hace = 4 * 3_600_000L))
        Anfitrion.entregar(*sismo("Tunja, Colombia", magnitud = "4.5"))
        assertNull(alertaIniciada())
    }

    @Test
    fun avisoSilenciosoDeAfueraSoloVibra() {
        // A silent message from outside Colombia posts notification 2 on CANAL_EXTERIOR, with no
        // id 1 and no alert service.
        Anfitrion.entregar(*sismo("Quito, Ecuador", magnitud = "5.2", modo = "silencioso"))
        val n = shadowOf(nm).getNotification(2)
        assertEquals(CANAL_EXTERIOR, n.channelId)
        assertNull(shadowOf(nm).getNotification(1))
        assertNull(alertaIniciada())
    }

    @Test
    fun avisoDeActualizacionAbreLaAppConElNonceDeLaInstalacion() {
        // versionCode 1 equals the installed version, so the first check must report that the app
        // is already up to date.
        val version = File.createTempFile("version", ".json").apply {
            writeText("""{"versionCode":1,"versionName":"1.0","url":"https://app-host.example/SISMO_VER.apk"}""")
        }
        val servidor = ServidorBackend(mutableMapOf(), version).iniciar()
        try {
            Anfitrion.entregar("modo" to "silencioso", "tipo" to "actualizar", "titulo" to "Nueva versión",
                "fecha" to System.currentTimeMillis().toString())
            // An "actualizar" message posts notification 31. Tapping it opens MainActivity with
            // this installation's nonce, and its Actualizar action also sets
            // sv_actualizar_directo.
            val n = shadowOf(nm).getNotification(31)
            val toque = shadowOf(n.contentIntent).savedIntent
            val actualizar = shadowOf(n.actions.single { it.title == "Actualizar" }.actionIntent).savedIntent
            assertEquals(MainActivity::class.java.name, toque.component!!.className)
            assertEquals(AccionActualizar.nonce(app), toque.getStringExtra("sv_actualizar_nonce"))
            assertTrue(actualizar.getBooleanExtra("sv_actualizar_directo", false))

            // An intent carrying a different nonce must be ignored: once the updater is idle, no
            // toast has been shown.
            val ajeno = Intent(toque).putExtra("sv_actualizar_nonce", "otro")
            val otra = Robolectric.buildActivity(MainActivity::class.java, ajeno).setup()
            Anfitrion.esperar { !Anfitrion.actualizador(otra.get()).ocupado }
            assertNull(ShadowToast.getTextOfLatestToast())
            val c = Robolectric.buildActivity(MainActivity::class.java, toque).setup()
            Anfitrion.esperar { !Anfitrion.actualizador(c.get()).ocupado }
            assertEquals("Ya tienes la versión disponible.", ShadowToast.getTextOfLatestToast())

            // "Actualizar" downloads a newer version without offering it first (here no APK is served).
            version.writeText(version.readText().replace("\"versionCode\":1", "\"versionCode\":2"))
            // The version file now announces 2 and no APK file is served, so the direct path must
            // end in the download error and never show the "new version" dialog.
            val directa = Robolectric.buildActivity(MainActivity::class.java, actualizar).setup()
            Anfitrion.esperar { !Anfitrion.actualizador(directa.get()).ocupado }
            assertEquals("No se pudo verificar o descargar la APK oficial. Intenta de nuevo.", ShadowToast.getTextOfLatestToast())
            assertFalse("Nueva versión disponible" in ShadowDialog.getShownDialogs().map(Anfitrion::tituloDe))
        } finally {
            // Stopping in finally frees port 443 for later tests even when an assertion fails.
            servidor.detener()
        }
    }

    @Test
    fun tokenNuevoRenuevaSoloSiEstaActivadoOPendiente() {
        // A new token alone enqueues no sismo-renovar work. Once solicitud_activacion is set in
        // PREFS_SISMO_VER, the next token enqueues exactly one job.
        val servicio = Robolectric.buildService(SismoMessagingService::class.java).create().get()
        val trabajos = WorkManager.getInstance(app)
        servicio.onNewToken("t1")
        assertTrue(trabajos.getWorkInfosForUniqueWork("sismo-renovar").get().isEmpty())
        app.getSharedPreferences(PREFS_SISMO_VER, Context.MODE_PRIVATE).edit().putBoolean("solicitud_activacion", true).commit()
        servicio.onNewToken("t2")
        assertEquals(1, trabajos.getWorkInfosForUniqueWork("sismo-renovar").get().size)
    }
}
