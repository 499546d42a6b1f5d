/*
 * Registers three notification channels on Android 8.0 and later, each tied to a shared id
 * constant. National and local alerts use high importance, the alarm sound and a request to bypass
 * Do Not Disturb. Quakes abroad use default importance and vibration with no sound. Code that
 * posts a notification must use these same ids so that it picks up the sound and vibration set
 * here.
 */
package com.rennelix.sismover

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings

const val CANAL_LOCAL = "sismos_alerta_cali"
const val CANAL_NACIONAL = "sismos_alerta"
const val CANAL_EXTERIOR = "sismos_exterior_vibra"
const val ID_AVISO_EXTERIOR = 2

/** Crea canales de notificación con sonido y vibración según el tipo de alerta. */
fun crearCanalesAlerta(ctx: Context) {
    // The channel API exists only from API 26, so older devices return without creating anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val sonido = Settings.System.DEFAULT_ALARM_ALERT_URI
    // USAGE_ALARM sends the sound through the alarm stream, so it follows the alarm volume rather
    // than the notification volume.
    val atributos = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    val nm = ctx.getSystemService(NotificationManager::class.java)

    val nacional = NotificationChannel(
        CANAL_NACIONAL, "Alertas de sismo", NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "Avisos de sismos superficiales en Colombia"
        enableVibration(true)
        setSound(sonido, atributos)
        setBypassDnd(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    // Once a channel exists, Android keeps its sound and vibration settings, so calling this again
    // with the same id does not change them.
    nm.createNotificationChannel(nacional)

    // Vibración más larga para Cali y el Valle del Cauca.
    val local = NotificationChannel(
        CANAL_LOCAL, "Alertas de sismo — Cali/Valle del Cauca",
        NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "Avisos de sismos superficiales en Cali y el Valle del Cauca"
        enableVibration(true)
        // Pattern values are alternating off and on times in milliseconds: no delay, then four 800
        // ms pulses separated by 300 ms gaps, for 4100 ms in total.
        vibrationPattern = longArrayOf(0, 800, 300, 800, 300, 800, 300, 800)
        setSound(sonido, atributos)
        setBypassDnd(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    nm.createNotificationChannel(local)

    // Sismos fuera de Colombia: solo vibración, sin sonido.
    val exterior = NotificationChannel(
        CANAL_EXTERIOR, "Sismos fuera de Colombia (solo vibra)",
        NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
        description = "Aviso silencioso de sismos de magnitud 5 o más en otros países"
        enableVibration(true)
        // No delay, then two 300 ms pulses with a 150 ms gap between them, for 750 ms in total.
        vibrationPattern = longArrayOf(0, 300, 150, 300)
        setSound(null, null)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    nm.createNotificationChannel(exterior)
}
