/*
 * What Android itself does at process start, done for the Robolectric host: the process name that
 * Robolectric leaves null (WorkManager runs work only in the app's own process), the push-token
 * service of Google Play services registered with Firebase's component discovery, and the
 * manifest's content providers (WorkManager through androidx.startup, and FirebaseApp).
 */
package com.rennelix.sismover

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.components.ComponentDiscoveryService
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Anfitrion {
    fun iniciarProceso() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName
        val pm = shadowOf(app.packageManager)
        val descubrimiento = app.packageManager.getServiceInfo(
            ComponentName(app, ComponentDiscoveryService::class.java), PackageManager.GET_META_DATA)
        descubrimiento.metaData.putString("com.google.firebase.components:playservices.ServicioTokensRegistrar",
            "com.google.firebase.components.ComponentRegistrar")
        pm.addOrUpdateService(descubrimiento)
        // WorkManager and FirebaseApp are process singletons; each test is a new process here.
        WorkManagerImpl.setDelegate(null)
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        shadowOf(Looper.getMainLooper()).idle()
    }
}
