/*
 * What Android itself does at process start, done for the Robolectric host: the process name that
 * Robolectric leaves null (WorkManager runs work only in the app's own process), the push-token
 * service of Google Play services registered with Firebase's component discovery, and the
 * manifest's content providers (WorkManager through androidx.startup, and FirebaseApp), and push
 * messages delivered as Google Play services does. Also the tests' ways of opening the app and
 * waiting for its background threads.
 */
package com.rennelix.sismover

import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.messaging.ServiceStarter
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

object Anfitrion {
    fun iniciarProceso() {
        val app = RuntimeEnvironment.getApplication()
        // Animations off, as in the phone's developer settings: the button's endless spin would
        // otherwise move Robolectric's clock at every idle.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
        app.applicationInfo.processName = app.packageName
        ShadowApplication.setProcessName(app.packageName)
        // The phone is on a validated network, which WorkManager's CONNECTED constraint asks for.
        val red = app.getSystemService(ConnectivityManager::class.java)
        val capacidades = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(red).setNetworkCapabilities(red.activeNetwork, capacidades)
        val pm = shadowOf(app.packageManager)
        val descubrimiento = app.packageManager.getServiceInfo(
            ComponentName(app, ComponentDiscoveryService::class.java), PackageManager.GET_META_DATA)
        descubrimiento.metaData.putString("com.google.firebase.components:playservices.ServicioTokensRegistrar",
            "com.google.firebase.components.ComponentRegistrar")
        pm.addOrUpdateService(descubrimiento)
        // WorkManager and FirebaseApp are process singletons; each test is a new process here.
        for ((clase, campo) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            clase.getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp.clearInstancesForTest()
        ServiceStarter.setForTesting(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A push message as Google Play services hands it over: the high-priority RECEIVE broadcast
     * with the message's data, then the messaging service run once for each start that the
     * receiver asks for, each to its end. The library's token notices are bound, not started;
     * Robolectric lists those binds too, without a component, and they are passed over here.
     */
    fun entregar(vararg datos: Pair<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        val servicio = ComponentName(app, SismoMessagingService::class.java)
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).apply { datos.forEach { (k, v) -> putExtra(k, v) } })
        esperar { shadowOf(app).allStartedServices.any { it.component == servicio } }
        while (shadowOf(app).peekNextStartedService()?.action == "com.google.firebase.MESSAGING_EVENT") {
            val inicio = shadowOf(app).nextStartedService
            if (inicio.component != servicio) continue
            val s = Robolectric.buildService(SismoMessagingService::class.java, inicio).create().startCommand(0, 1).get()
            esperar { shadowOf(s).isStoppedBySelf }
        }
    }

    /** Runs the main looper until the condition holds, as background replies arrive. */
    fun esperar(segundos: Int = 10, condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + segundos * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicion()) return
            check(System.currentTimeMillis() < fin) { "La condición no se cumplió a tiempo" }
            Thread.sleep(10)
        }
    }

    /** The updater checks for a new version at every resume and holds dialogs back until answered. */
    fun actualizador(a: MainActivity) = MainActivity::class.java.getDeclaredField("actualizador")
        .apply { isAccessible = true }.get(a) as ActualizadorSismo

    fun abrir(): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        esperar { !actualizador(c.get()).ocupado || ShadowDialog.getLatestDialog()?.isShowing == true }
        return c
    }

    /** The title of the dialog on screen, or null. */
    fun titulo(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let(::tituloDe)

    fun tituloDe(d: android.app.Dialog): String =
        d.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() ?: ""

    /** The latest dialog, which must be showing, and its title. */
    fun dialogo(): Pair<android.app.Dialog, String> =
        ShadowDialog.getLatestDialog() to checkNotNull(titulo()) { "No hay diálogo abierto" }

    fun datos(stats: JSONObject?, sismos: JSONObject?) {
        val db = FirebaseDatabase.getInstance("https://sv-database.example")
        db.getReference("stats").setValue(stats)
        db.getReference("sismos").setValue(sismos)
        db.getReference(".info/connected").setValue(true)
    }

    fun sismo(magnitud: Double?, lugar: String, fecha: Long, fuente: String = "SGC") = JSONObject()
        .put("magnitud", magnitud).put("lugar", lugar).put("fecha", fecha).put("fechaTexto", "f$fecha")
        .put("profundidad", 10.0).put("fuente", fuente).put("lat", 4.5).put("lng", -74.1).put("loSenti", 2)
}
