/*
 * Runs as a WorkManager job that sends this device's FCM token to a subscription endpoint and
 * records the outcome in shared preferences. doWork reads the "activado" and
 * "solicitud_activacion" flags, fetches the token and posts a JSON body. On a 2xx reply whose JSON
 * has ok set to true, it sets activado, clears the pending request and stores the token. Any
 * earlier failure returns retry, so WorkManager reruns the job with the backoff set in renovar.
 * renovar enqueues a one-shot run that replaces any pending one and keeps a single 12-hour
 * periodic job; both need a connected network.
 */
package com.rennelix.sismover

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Registra el token FCM del teléfono en el servidor de suscripción. Si no hay
 * red o la respuesta no es correcta, WorkManager reintenta el trabajo.
 */
class SuscripcionWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences(PREFS_SISMO_VER, Context.MODE_PRIVATE)
        // Solo actúa si la suscripción está activada o hay una activación pendiente.
        if (!prefs.getBoolean(CLAVE_ACTIVADO, false) &&
            !prefs.getBoolean("solicitud_activacion", false)) return Result.success()

        // Blocks the worker thread for up to 20 s. A timeout or a failed token task becomes a
        // retry rather than a failure.
        val token = try {
            Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
        } catch (e: Exception) { return Result.retry() }

        val con = try {
            URL("https://app-host.example/api/suscribir").openConnection() as HttpURLConnection
        } catch (e: Exception) { return Result.retry() }

        return try {
            // Sin seguir redirecciones: el cuerpo solo va al host indicado.
            con.instanceFollowRedirects = false
            con.connectTimeout = 10000
            con.readTimeout = 15000
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            val cuerpo = JSONObject()
                .put("token", token)
                .put("radioKm", 200)
                .put("protocolo", 2)
                .put("version",
                    "android_" + applicationContext.packageManager
                        .getPackageInfo(applicationContext.packageName, 0).versionCode)
                .toString()
            val datos = cuerpo.toByteArray(Charsets.UTF_8)
            con.outputStream.use { it.write(datos) }
            // Reading responseCode sends the request and reads the status line. It can throw, and
            // the outer catch turns that into a retry.
            val codigo = con.responseCode

            // Con 429 y la suscripción ya activada, se marca el token en la base en tiempo real.
            if (codigo == 429 && prefs.getBoolean(CLAVE_ACTIVADO, false)) {
                try {
                    Tasks.await(FirebaseDatabase.getInstance("https://rtdb-host.example")
                            .getReference("suscriptores")
                            .child(token)
                            .setValue(true), 10, TimeUnit.SECONDS)
                } catch (ignorado: Exception) {
                    // Un fallo aquí no cambia el resultado del trabajo.
                }
            }

            // A 429 also ends up here and is retried after the optional database write.
            if (codigo !in 200..299) return Result.retry()
            val respuesta = con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A body that is not JSON throws and is retried. A missing "ok" counts as false.
            if (!JSONObject(respuesta).optBoolean("ok")) return Result.retry()
            // commit writes synchronously, so the flags are saved before success is reported.
            prefs.edit().putBoolean(CLAVE_ACTIVADO, true).putBoolean("solicitud_activacion", false)
                .putString(CLAVE_TOKEN, token).commit()
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        } finally {
            // Runs on every exit from the try, including the early retry returns.
            con.disconnect()
        }
    }

    companion object {
        private val red = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Encola una renovación inmediata y la periódica; devuelve el id de la inmediata. */
        fun renovar(ctx: Context): UUID {
            val wm = WorkManager.getInstance(ctx)
            val req = OneTimeWorkRequestBuilder<SuscripcionWorker>()
                .setConstraints(red)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels a queued or running renewal, so the id returned is the one for this
            // call's request.
            wm.enqueueUniqueWork("sismo-renovar", ExistingWorkPolicy.REPLACE, req)
            // Renovación periódica cada 12 h.
            wm.enqueueUniquePeriodicWork("sismo-renovar-periodico", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SuscripcionWorker>(12, TimeUnit.HOURS).setConstraints(red).build())
            return req.id
        }
    }
}
