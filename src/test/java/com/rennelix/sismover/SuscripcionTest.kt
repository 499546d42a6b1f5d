/*
 * Exercises MainActivity's activation button, the subscription upload, renewal work, and the
 * dialogs that appear after delays. A ServidorBackend stores each posted subscription in its
 * suscripciones map. It is started only by tests that need a reachable server, and detener runs
 * after every test. Main-looper time is advanced with idleFor, so delayed dialogs and the
 * 60-second timeout fire without real waiting. PREFS_SISMO_VER carries the activation state
 * between activities, and the tests read it after each step.
 */
package com.rennelix.sismover

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import backend.ServidorBackend
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 5 and 6, and the survey offers: activation, subscription, reminders. */
@RunWith(RobolectricTestRunner::class)
class SuscripcionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The vote map stays empty, because these tests only use the subscription route.
     */
    private val servidor = ServidorBackend(mutableMapOf())
    private val prefs = app.getSharedPreferences(PREFS_SISMO_VER, Context.MODE_PRIVATE)

    @Before
    fun proceso() = Anfitrion.iniciarProceso()

    /**
     * detener only stops a server that iniciar created, so it also runs after tests that never
     * started one.
     */
    @After
    fun detener() = servidor.detener()

    private fun nota(a: MainActivity) = a.findViewById<TextView>(R.id.notaActivar).text.toString()
    private fun boton(a: MainActivity) = a.findViewById<View>(R.id.btnActivar)
    /**
     * Advances the main looper's clock by that many seconds, running every task due within that
     * window.
     */
    private fun esperarLooper(segundos: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos))

    @Test
    fun activarPidePermisoEnviaElTokenYReconfirmaAlIniciar() {
        servidor.iniciar()
        val c = Anfitrion.abrir()
        val a = c.get()
        // The tap requests only POST_NOTIFICATIONS. Granting it and reporting the result starts
        // the upload, and the button stays unclickable while the subscription is confirmed.
        boton(a).performClick()
        val pedido = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), pedido.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Confirmando la suscripción...", nota(a))
        assertFalse(boton(a).isClickable)
        Anfitrion.esperar { nota(a) == "Suscripción confirmada. Revisa los permisos de sonido y batería." }
        assertEquals("Alertas activadas", a.findViewById<TextView>(R.id.textoActivar).text.toString())
        assertEquals(R.drawable.fondo_boton_verde, shadowOf(boton(a).background).createdFromResId)
        // The saved token is the one the server stored, with radioKm 200 and version android_1.
        // Activation is marked done and the pending flag is cleared.
        val token = prefs.getString(CLAVE_TOKEN, null)!!
        val suscripcion = servidor.suscripciones.getValue(token)
        assertEquals(200, suscripcion.getInt("radioKm"))
        assertEquals("android_1", suscripcion.getString("version"))
        assertTrue(prefs.getBoolean(CLAVE_ACTIVADO, false))
        assertFalse(prefs.getBoolean("solicitud_activacion", true))

        // A new activity, after the server has forgotten the token, sends the same token again and
        // enqueues the periodic renewal.
        c.pause().stop().destroy()
        servidor.suscripciones.clear()
        val otra = Anfitrion.abrir().get()
        Anfitrion.esperar { nota(otra) == "Suscripción confirmada. Revisa los permisos de sonido y batería." }
        assertTrue(servidor.suscripciones.containsKey(token))
        val periodica = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sismo-renovar-periodico").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodica.single().state)
    }

    @Test
    fun permisoRechazadoPermiteReintentar() {
        val a = Anfitrion.abrir().get()
        boton(a).performClick()
        val pedido = shadowOf(a).lastRequestedPermission
        // After a denial the warning shows and the button works again; a second tap issues a new
        // permission request.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(nota(a).startsWith("⚠️ Rechazaste el permiso de notificaciones"))
        assertTrue(boton(a).isClickable)
        boton(a).performClick()
        assertNotSame(pedido, shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun sinServidorReintentaYALos60SegundosQuedaPendiente() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Anfitrion.abrir().get()
        boton(a).performClick()
        val trabajos = WorkManager.getInstance(app)
        // With no server running, the test waits until the renewal work has run at least once; the
        // note still says the subscription is being confirmed.
        Anfitrion.esperar { trabajos.getWorkInfosForUniqueWork("sismo-renovar").get().single().runAttemptCount > 0 }
        assertEquals("Confirmando la suscripción...", nota(a))
        // After 60 s the screen gives up: pending note, clickable button, original label.
        // solicitud_activacion stays true, so a later new token still triggers renewal.
        esperarLooper(60)
        assertEquals("⚠️ Suscripción pendiente de confirmar. Puedes volver a intentarlo.", nota(a))
        assertTrue(boton(a).isClickable)
        assertEquals("Activar alertas", a.findViewById<TextView>(R.id.textoActivar).text.toString())
        assertTrue(prefs.getBoolean("solicitud_activacion", false))
    }

    @Test
    fun recordatoriosDeAjustesEnOrdenConSuPantalla() {
        // Four launches with activation already set. Step 0 has notifications off, step 1 loses
        // CANAL_LOCAL, step 2 still has battery optimization on, and step 3 only lacks the
        // full-screen permission. Each launch shows one reminder, and its positive button opens
        // the matching settings screen.
        prefs.edit().putBoolean(CLAVE_ACTIVADO, true).commit()
        val nm = app.getSystemService(NotificationManager::class.java)
        val vistos = mutableListOf<Pair<String, String?>>()
        for (paso in 0..3) {
            shadowOf(nm).setNotificationsEnabled(paso != 0)
            shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, paso == 3)
            val c = Robolectric.buildActivity(MainActivity::class.java).create()
            // The channel is deleted between create and start, so it is missing for the rest of
            // the lifecycle.
            if (paso == 1) nm.deleteNotificationChannel(CANAL_LOCAL)
            c.start().postCreate(null).resume().visible()
            val (d, titulo) = Anfitrion.dialogo()
            (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling lets the click's posted work run before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle()
            vistos.add(titulo to shadowOf(c.get()).nextStartedActivity.action)
            c.pause().stop().destroy()
        }
        assertEquals(listOf(
            "Permitir notificaciones" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "Revisar sonido de alertas" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "Permitir que suene con el celular bloqueado" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "Permitir alerta en pantalla completa" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT), vistos)
    }

    @Test
    fun ciudadSeOfreceUnaVezTrasActivarCuandoNoHayOtroDialogo() {
        servidor.iniciar()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Anfitrion.abrir().get()
        boton(a).performClick()
        Anfitrion.esperar { nota(a) == "Suscripción confirmada. Revisa los permisos de sonido y batería." }
        // Two seconds after confirmation the battery reminder shows. The city question appears
        // only after that reminder is dismissed and 30 s pass.
        esperarLooper(2)
        val (aviso, titulo) = Anfitrion.dialogo()
        assertEquals("Permitir que suene con el celular bloqueado", titulo)
        aviso.dismiss()
        esperarLooper(30)
        val (ciudad, tituloCiudad) = Anfitrion.dialogo()
        assertEquals("¿En qué ciudad estás? (opcional)", tituloCiudad)
        ciudad.dismiss()
        // Once dismissed, the city question does not come back within the next 60 s.
        esperarLooper(60)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun opinionSeOfreceTresDiasDespuesDelPrimerUsoUnaSolaVez() {
        val encuestas = app.getSharedPreferences("sv4_encuestas", Context.MODE_PRIVATE)
        val hora = 60 * 60 * 1000L
        // A first use 71 hours ago offers no rating. Moving it to 73 hours ago makes the rating
        // dialog appear within 30 s of looper time, so the threshold lies between the two.
        encuestas.edit().putLong("inicio", System.currentTimeMillis() - 71 * hora).commit()
        Anfitrion.abrir()
        esperarLooper(3)
        assertEquals(null, ShadowDialog.getLatestDialog())
        encuestas.edit().putLong("inicio", System.currentTimeMillis() - 73 * hora).commit()
        esperarLooper(30)
        val (d, titulo) = Anfitrion.dialogo()
        assertEquals("Califica SISMO VER", titulo)
        d.dismiss()
        // Once dismissed, the rating dialog is not offered again.
        esperarLooper(60)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
