/*
 * Receives Firebase Cloud Messaging data messages, filters each one through
 * ProtocoloAlerta.aceptar, and turns accepted ones into notifications. Update notices get their
 * own notification with two actions, and silent alerts get a short-vibration notice. Siren alerts
 * post a full-screen alarm under id 1, then start AlertaSismoService in the foreground with that
 * notification, the spoken phrase and repetition counts. Places in Cali or Valle del Cauca use a
 * separate channel and more repetitions. A new token triggers a subscription renewal when the app
 * is activated or activation is pending.
 */
package com.rennelix.sismover

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recibe los avisos por FCM: muestra la notificación y arranca la sirena/voz
 * en AlertaSismoService.
 */
class SismoMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(mensaje: RemoteMessage) {
        val datos = mensaje.data

        // Actualización: solo una notificación con acceso a actualizar.
        if (datos["tipo"] == "actualizar" && datos["modo"] == "silencioso") {
            // Acceptance is checked before anything is shown, so a repeated update message within
            // 24 h shows nothing. clave also requires a recent fecha here.
            if (ProtocoloAlerta.aceptar(this, datos)) avisoActualizar(
                datos["titulo"] ?: "Nueva versión disponible",
                datos["cuerpo"] ?: "Toca Actualizar."
            )
            // Returns even when the message is rejected, so update messages never reach the alert
            // path.
            return
        }

        // Con bloque "notification" solo se procesa el tipo "aviso".
        if (mensaje.notification != null && datos["tipo"] != "aviso")
            // Messages with a notification block are dropped unless tipo is aviso. Because clave
            // accepts aviso only in silent mode, such messages end in the silent branch.
            return
        if (!ProtocoloAlerta.aceptar(this, datos)) return

        // These fallbacks only affect text. clave has already required modo and fecha, and for
        // sismo it has also required a place.
        val titulo = datos["titulo"] ?: "Sismo en Colombia"
        val cuerpo = datos["cuerpo"] ?: ""
        val magnitud = datos["magnitud"] ?: ""
        val lugar = datos["lugar"] ?: "Colombia"
        val profundidad = datos["profundidad"] ?: ""
        // Silencioso: solo aviso visual, sin sirena ni voz.
        if (datos["modo"] == "silencioso") {
            crearCanalesAlerta(this)
            avisoSilencioso(titulo, cuerpo)
            return
        }
        // Computed from the possibly defaulted lugar, so a message without a place is never
        // treated as local.
        val esLocal = esCaliValle(lugar)
        crearCanalesAlerta(this)
        // Frase que lee la voz.
        val prof = profundidad.toDoubleOrNull()
        val prefijo = if (datos["tipo"] == "prueba") "Prueba de alerta. " else ""
        var detalle = ""
        if (prof != null) {
            // Depths up to and including 30 km count as shallow: 30 adds ", superficial", 30.5
            // does not.
            val superficial = if (prof <= 30.0) ", superficial" else ""
            // The raw profundidad string is spoken, not the parsed number.
            detalle = ", profundidad $profundidad kilómetros$superficial"
        }
        // Example: tipo prueba, magnitud 4.8, lugar Cali, Colombia and profundidad 10 give "Prueba
        // de alerta. Sismo magnitud 4.8, Cali, Colombia, profundidad 10 kilómetros, superficial".
        val frase = prefijo + "Sismo magnitud " + magnitud + ", " + lugar + detalle
        val notificacion = construirNotificacion(titulo, cuerpo, esLocal)
        val nm = getSystemService(NotificationManager::class.java)
        // Cancelling first makes this a fresh post, so setOnlyAlertOnce does not mute a new alert
        // that reuses id 1.
        nm.cancel(AlertaSismoService.ID_NOTIFICACION) // reanuncio: misma id, suena de nuevo
        nm.notify(AlertaSismoService.ID_NOTIFICACION, notificacion)

        // The service receives the same notification object that was just posted. Local alerts ask
        // for 4 siren and 2 voice repetitions, others for 1 each.
        val datosAlerta = Intent(this, AlertaSismoService::class.java).apply {
            putExtra(AlertaSismoService.EXTRA_NOTIFICACION, notificacion)
            putExtra(AlertaSismoService.EXTRA_FRASE, frase)
            // Cali/Valle: más repeticiones de sirena y voz.
            putExtra(AlertaSismoService.EXTRA_REP_SIRENA, if (esLocal) 4 else 1)
            putExtra(AlertaSismoService.EXTRA_REP_VOZ, if (esLocal) 2 else 1)
        }
        try {
            // Any exception is caught and logged, and the posted notification remains the only
            // alert.
            ContextCompat.startForegroundService(this, datosAlerta)
        } catch (e: Exception) {
            // Si el servicio no arranca, queda la notificación.
            Log.w("SismoVer", "FGS no disponible; queda notificación", e)
        }
    }

    /** Aviso de actualización: tocar abre la app; "Actualizar" actualiza directo. */
    private fun avisoActualizar(titulo: String, cuerpo: String) {
        crearCanalesAlerta(this)
        // Uses the vibrate channel, but setSilent(true) suppresses its sound and vibration for
        // this notice.
        val n = NotificationCompat.Builder(this, CANAL_EXTERIOR)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setSilent(true)
            .setContentIntent(abrirActualizar(directo = false))
            .addAction(android.R.drawable.ic_menu_save, "Actualizar", abrirActualizar(directo = true))
            .setAutoCancel(true)
            .build()
        // Id 31 differs from the alert ids 1 and 2, so an update notice never replaces an alert.
        getSystemService(NotificationManager::class.java).notify(31, n)
    }

    // Cada ruta con su requestCode propio.
    private fun abrirActualizar(directo: Boolean): PendingIntent {
        val i = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("sv_actualizar", true)
            putExtra("sv_actualizar_directo", directo)
            // A nonce is fetched each time a PendingIntent is built, so both actions carry one.
            putExtra("sv_actualizar_nonce", AccionActualizar.nonce(this@SismoMessagingService))
        }
        // Request codes 31 and 32 keep the two PendingIntents apart. With a shared code,
        // FLAG_UPDATE_CURRENT would give both the last extras, and a plain tap would also update
        // directly.
        return PendingIntent.getActivity(this, if (directo) 32 else 31, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Aviso silencioso: sin sonido propio, con vibración corta; tocarlo abre la app. */
    private fun avisoSilencioso(titulo: String, cuerpo: String) {
        val abrir = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 1 keeps this PendingIntent separate from code 0, which the alert's
        // full-screen intent uses.
        val toque = PendingIntent.getActivity(
            this, 1, abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Si el canal tiene sonido, la notificación se marca silenciosa.
        val nm = getSystemService(NotificationManager::class.java)
        // Before API 26 there are no channels, so the flag stays false.
        val canalConSonido = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CANAL_EXTERIOR)?.sound != null
        val n = NotificationCompat.Builder(this, CANAL_EXTERIOR)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSilent(canalConSonido)
            .setSound(null)
            .setVibrate(longArrayOf(0, 300, 150, 300))
            .setContentIntent(toque)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // Id 2 keeps silent notices apart from the siren alert under id 1.
        nm.notify(ID_AVISO_EXTERIOR, n)
    }

    // Cali o Valle del Cauca: alerta local.
    private fun esCaliValle(lugar: String): Boolean {
        // Lowercases with the Colombian Spanish locale. Cali must stand as a whole word, so San
        // Calixto does not count; valle del cauca may appear anywhere in the text.
        val l = lugar.lowercase(java.util.Locale("es", "CO"))
        return Regex("\\bcali\\b").containsMatchIn(l) || l.contains("valle del cauca")
    }

    // Si está activado o hay una activación pendiente, renueva la suscripción.
    override fun onNewToken(token: String) {
        // activado or a pending solicitud_activacion in the shared preferences decides whether the
        // new token is used.
        val prefs = getSharedPreferences(PREFS_SISMO_VER, Context.MODE_PRIVATE)
        if (prefs.getBoolean(CLAVE_ACTIVADO, false) ||
            prefs.getBoolean("solicitud_activacion", false)
        ) {
            SuscripcionWorker.renovar(this)
        }
    }

    // Notificación de alerta que abre MainActivity; fullScreenIntent intenta
    // mostrarse sobre la pantalla de bloqueo.
    private fun construirNotificacion(
        titulo: String,
        cuerpo: String,
        esLocal: Boolean,
    ): Notification {
        val abrir = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Used both as the tap action and as the full-screen intent. Its request code 0 is
        // distinct from the silent notice's code 1.
        val fullScreen = PendingIntent.getActivity(
            this,
            0,
            abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Local alerts post on their own channel, so its settings apply separately from the
        // general alert channel.
        val canal = if (esLocal) CANAL_LOCAL else CANAL_NACIONAL
        return NotificationCompat.Builder(this, canal)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(titulo)
            .setContentText(cuerpo)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreen, true)
            .setAutoCancel(true)
            // No volver a sonar al reanunciar.
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}
