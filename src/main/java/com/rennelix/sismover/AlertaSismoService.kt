/*
 * Runs one earthquake alert as a foreground service. Each start raises the alarm volume, plays a
 * siren on a background thread, then speaks a phrase through TextToSpeech, and stops once both are
 * done or after TOPE_MS. The completion flags are changed only on the main thread: every callback
 * is posted through handler and checked against turno, so callbacks from a replaced alert do
 * nothing. The pre-alert volume is held in volumenAntes and mirrored to the volumen_alerta
 * preferences, so recuperarVolumen can restore it later if the service ended without doing so.
 * cerrar() and onDestroy() share one teardown: bump turno, release resources, restore the volume.
 */
package com.rennelix.sismover

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import java.util.Locale

/**
 * Reproduce la sirena y avisa un sismo por voz.
 *
 *  - Sirena : ToneGenerator con STREAM_ALARM.
 *  - Voz    : TextToSpeech con USAGE_ALARM (cuenta como alarma).
 *
 * Se sube el volumen de alarma hasta el tope (y se devuelve al cerrar). Como mucho
 * dura TOPE_MS; luego se cierra el servicio y el volumen vuelve.
 */
class AlertaSismoService : Service() {

    /**
     * This is the siren thread of the current alert. Interrupting it in reiniciarEstado cuts its
     * sleep short, and its later completion post is dropped by the turno check.
     */
    private var hiloSirena: Thread? = null
    private var tts: TextToSpeech? = null
    private var sirenaTerminada = false   // la sirena ya acabó
    private var vozTerminada = false      // la voz ya acabó (o falló)
    /**
     * ttsListo becomes true only after the engine has started and the language and attributes are
     * set. hablando stops hablar() from queuing the phrase twice, since both the siren's end and
     * TTS init can call it.
     */
    private var ttsListo = false
    private var hablando = false
    private var wakeLock: PowerManager.WakeLock? = null
    // Volumen previo a la alerta. Para no dejarlo en el máximo si el servicio muere
    // sin pasar por cerrar(), se guarda también en SharedPreferences y cada alerta
    // nueva lo recupera.
    private var volumenAntes = -1
    /**
     * All flag changes run on the main looper through this handler, so the siren thread and the
     * TTS callback threads never write the flags directly.
     */
    internal val handler = Handler(Looper.getMainLooper())
    // Contador de "turno": cada alerta nueva (y cada cierre) lo incrementa. Todos los
    // callbacks lo capturan y lo validan al ejecutarse; así, si llegan dos alertas
    // seguidas, las acciones viejas no se mezclan con las nuevas.
    internal var turno = 0

    companion object {
        const val ID_NOTIFICACION = 1
        const val EXTRA_NOTIFICACION = "notificacion"
        const val EXTRA_REP_SIRENA = "rep_sirena"
        const val EXTRA_REP_VOZ = "rep_voz"
        const val EXTRA_FRASE = "frase"
        /**
         * This cap is used as the delay of the final cerrar() posted in onStartCommand. The wake
         * lock timeout is this value plus 5 s.
         */
        private const val TOPE_MS = 60_000L   // red de seguridad

        // true mientras haya una alerta en curso. Lo usa recuperarVolumen para no
        // desfijar el volumen en medio de una alerta activa.
        @Volatile private var servicioActivo = false

        /**
         * Restaura el volumen de alarma si quedó guardado por una alerta cuyo servicio
         * murió sin devolverlo. No hace nada si hay una alerta activa ahora mismo.
         */
        fun recuperarVolumen(ctx: Context) {
            if (servicioActivo) return   // hay una alerta en curso, no tocar
            val prefs = ctx.getSharedPreferences("volumen_alerta", Context.MODE_PRIVATE)
            // A value of -1 means no backup is stored.
            val previo = prefs.getInt("anterior", -1)
            if (previo < 0) return
            try {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // If this throws, the key is not removed, so a later call can try again. After a
                // successful restore the key is deleted, so the restore happens only once.
                am.setStreamVolume(AudioManager.STREAM_ALARM, previo, 0)
                prefs.edit().remove("anterior").commit()
            } catch (_: Exception) { }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Uses the notification passed in the intent. If the intent or the extra is missing, it
        // falls back to a minimal one on the sismos_alerta channel. API 33 and up uses the typed
        // getParcelableExtra.
        val notificacion =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(EXTRA_NOTIFICACION, Notification::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<Notification>(EXTRA_NOTIFICACION)
            }) ?: NotificationCompat.Builder(this, CANAL_NACIONAL)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Alerta de sismo")
                .setOnlyAlertOnce(true)
                .build()

        // Subir a servicio en primer plano (tipo reproducción de medios).
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground service type is given explicitly as media playback.
                startForeground(ID_NOTIFICACION, notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(ID_NOTIFICACION, notificacion)
            }
        } catch (_: Exception) {
            // If promotion to the foreground fails, nothing has been started yet, so the service
            // just stops without sound.
            stopSelf(); return START_NOT_STICKY
        }

        // Si todavía hay una alerta en curso, limpiar todo a cero antes de la nueva.
        if (!servicioActivo) recuperarVolumen(this)
        // Set before the volume is touched, so a recuperarVolumen call made during this alert
        // returns without changing anything.
        servicioActivo = true
        // Tears down a previous alert that is still running (siren, TTS, wake lock, pending posts)
        // but keeps volumenAntes. An alert started on top of another therefore keeps the first
        // alert's volume backup.
        reiniciarEstado()
        // Incremented after the reset and captured as miTurno by every callback below, so anything
        // left over from the previous alert no longer matches.
        turno++
        val miTurno = turno

        // 1) Subir el volumen de alarma a tope. Solo se guarda el volumen como respaldo
        // si aún no hay uno (commit() síncrono: el respaldo debe quedar escrito antes de
        // tocar nada). Sin respaldo no se toca el volumen, porque no habría cómo devolverlo.
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val actual = am.getStreamVolume(AudioManager.STREAM_ALARM)
            // If the stream is already at its maximum, nothing is saved or changed and
            // volumenAntes stays -1, so closing leaves the volume alone.
            if (actual < max) {
                // A backup is taken only if none exists yet. On a second alert, volumenAntes still
                // holds the first alert's value (for example 3), not the raised maximum.
                if (volumenAntes < 0) {
                    val ok = getSharedPreferences("volumen_alerta", Context.MODE_PRIVATE)
                        .edit().putInt("anterior", actual).commit()
                    // Only a confirmed write sets volumenAntes, and that is what allows the raise
                    // below.
                    if (ok) volumenAntes = actual
                }
                // Promover solo si hay respaldo: sin él no hay cómo devolver el volumen.
                if (volumenAntes >= 0) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
                }
            }
        } catch (_: Exception) { }

        // 2) WakeLock corto (CPU despierta mientras dura la alerta).
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        try {
            // Held for TOPE_MS + 5 000 = 65 000 ms, so the lock expires by itself even if neither
            // cerrar() nor onDestroy() releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SismoVer:alerta")
                    .apply { acquire(TOPE_MS + 5_000) }
        } catch (_: Exception) { }

        // A missing intent or missing extras give one siren round and one spoken phrase.
        val repsSirena = intent?.getIntExtra(EXTRA_REP_SIRENA, 1) ?: 1
        val repsVoz = intent?.getIntExtra(EXTRA_REP_VOZ, 1) ?: 1
        val frase = intent?.getStringExtra(EXTRA_FRASE) ?: "Alerta de sismo"

        // 3) Sirena en hilo propio. Si repsSirena es 0, el bucle no suena nada y
        // termina de inmediato.
        hiloSirena = Thread {
            var toneGen: ToneGenerator? = null
            try {
                // 100 is ToneGenerator's maximum relative volume, applied on the alarm stream.
                toneGen = ToneGenerator(AudioManager.STREAM_ALARM, 100)
                repeat(repsSirena) {
                    toneGen.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 4000)
                    // Sleeping 300 ms longer than the 4 000 ms tone leaves a gap between rounds.
                    // With repsSirena = 3 the siren lasts about 12.9 s. An interrupt during the
                    // sleep ends the loop early.
                    Thread.sleep(4300)
                }
            } catch (_: InterruptedException) {
            } catch (_: Exception) {
            } finally {
                try { toneGen?.release() } catch (_: Exception) { }
            }
            // Posted after an interrupt or an exception too, so the siren reports completion on
            // the main thread however it ended.
            handler.post {
                if (miTurno != turno) return@post   // alerta reemplazada: no tocar la nueva
                sirenaTerminada = true
                // The voice starts only after the siren. Whichever comes second, the siren's end
                // or TTS init, is the one that calls hablar().
                if (ttsListo && !hablando) hablar(frase, repsVoz, miTurno)
                terminarSiListo()
            }
        }.also { it.start() }

        // 4) Voz.
        tts = TextToSpeech(this) { estado ->
            handler.post {
                if (miTurno != turno) return@post   // alerta reemplazada: no tocar la nueva
                if (estado == TextToSpeech.SUCCESS) {
                    // Tries Colombian Spanish first and falls back to generic Spanish when data is
                    // missing or the locale is unsupported. A null tts counts as unsupported.
                    val r = tts?.setLanguage(Locale("es", "CO")) ?: TextToSpeech.LANG_NOT_SUPPORTED
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts?.setLanguage(Locale("es"))
                    }
                    // Voz como "alarma".
                    tts?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    ttsListo = true
                    // If the siren is still playing, the siren's completion post starts the speech
                    // instead.
                    if (sirenaTerminada) hablar(frase, repsVoz, miTurno)
                } else {
                    // El motor de voz falló al arrancar: no va a haber onDone; resolver igual
                    // para que el servicio no se trabe.
                    vozTerminada = true
                    // With a failed engine, the alert ends as soon as the siren finishes.
                    terminarSiListo()
                }
            }
        }

        // 5) Red de seguridad: pase lo que pase, cerrar a más tardar en TOPE_MS.
        handler.postDelayed({ if (miTurno == turno) cerrar() }, TOPE_MS)
        // With START_NOT_STICKY, a killed process does not replay the alert. The saved backup is
        // what lets recuperarVolumen restore the volume later.
        return START_NOT_STICKY
    }

    private fun hablar(frase: String, repeticiones: Int, miTurno: Int) {
        // Ignores a second call, a call before TTS is ready, and a call from a replaced alert.
        if (!ttsListo || hablando || miTurno != turno) return
        hablando = true
        // Only the last queued utterance marks the voice as done. For example, turno 5 with 2
        // repetitions gives ids sismo_5_0 and sismo_5_1, and onDone for sismo_5_1 ends the voice
        // phase.
        val ultimaUtterance = "sismo_${miTurno}_${repeticiones - 1}"
        // Escuchar cuándo termina la voz; solo se cierra el servicio cuando terminaron
        // sirena y voz. Si el motor de voz falla a medio reproducir, también se marca la
        // voz como terminada para que el servicio no se quede vivo hasta el tope.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) {
                // onDone arrives on a TTS thread, so the flag update is posted to the main looper.
                if (id == ultimaUtterance) handler.post {
                    if (miTurno != turno) return@post  // alerta reemplazada
                    vozTerminada = true; terminarSiListo()
                }
            }
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(id: String?) {
                // An error on any utterance, not just the last, ends the voice phase.
                handler.post {
                    if (miTurno != turno) return@post  // alerta reemplazada
                    vozTerminada = true; terminarSiListo()
                }
            }
        })
        var fallo = false
        repeat(repeticiones) { i ->
            val modo = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            val r = tts?.speak(frase, modo, null, "sismo_${miTurno}_$i")
                ?: TextToSpeech.ERROR
            // One rejected speak call is enough to end the voice phase right away.
            if (r == TextToSpeech.ERROR) fallo = true
        }
        if (fallo) {
            // El motor rechazó el habla: no va a llegar onDone. Resolver aquí para que
            // el servicio no se quede vivo hasta el tope.
            vozTerminada = true; terminarSiListo()
        }
    }

    private fun terminarSiListo() {
        // Both flags are required, and either may be set last, so every place that sets one calls
        // this.
        if (sirenaTerminada && vozTerminada) cerrar()
    }

    // Liberar todo lo que esté vivo (callbacks, hilo de sirena, motor TTS, bloqueo de
    // CPU) dejando el servicio en estado de "alerta nueva limpia". No toca el volumen
    // ni detiene el servicio.
    private fun reiniciarEstado() {
        // Drops every pending post, including the TOPE_MS timeout of the alert being reset.
        handler.removeCallbacksAndMessages(null)
        try { hiloSirena?.interrupt() } catch (_: Exception) { }
        hiloSirena = null
        // The engine is shut down here, and a new TextToSpeech is built for each alert.
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) { }
        tts = null
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) { }
        wakeLock = null
        // Flags are cleared so the next alert waits for its own siren and voice.
        sirenaTerminada = false
        vozTerminada = false
        ttsListo = false
        hablando = false
    }

    // Devolver el volumen de alarma al valor previo a la alerta y borrar el respaldo.
    // Lo usan cerrar() y onDestroy().
    private fun devolverVolumen() {
        // Nothing to restore when no backup was taken, for example when the volume was already at
        // its maximum.
        if (volumenAntes < 0) return
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_ALARM, volumenAntes, 0)
            getSharedPreferences("volumen_alerta", Context.MODE_PRIVATE)
                .edit().remove("anterior").commit()
        } catch (_: Exception) { }
        // Cleared even if the restore threw, so this instance does not apply it again. In that
        // case the preferences copy remains for recuperarVolumen.
        volumenAntes = -1
    }

    private fun cerrar() {
        // Incremented first, so posts already queued, or arriving later from the siren or TTS
        // threads, are ignored after teardown.
        turno++                  // invalida cualquier callback que aún llegue
        reiniciarEstado()
        devolverVolumen()
        servicioActivo = false   // ya no hay alerta en curso
        // DETACH leaves the last notification on screen after the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    override fun onDestroy() {
        // Si el servicio muere sin pasar por cerrar(), liberar todo lo que siga vivo y
        // devolver el volumen. El turno invalida los callbacks que aún quedaran.
        turno++
        reiniciarEstado()
        // When cerrar() already ran, volumenAntes is -1 and this returns at once.
        devolverVolumen()
        servicioActivo = false
        super.onDestroy()
    }
}
