/*
 * Stand-in for Google Play services' push-token service, a host program on the phone that can't be
 * had here. It is firebase-iid-interop's FirebaseInstanceIdInternal component, which
 * FirebaseMessaging asks for: one random token per install, kept in private preferences. The host
 * (the start and the tests) registers ServicioTokensRegistrar with Firebase's component discovery.
 */
package playservices

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID

class ServicioTokens(ctx: Context) : FirebaseInstanceIdInternal {
    private val prefs = ctx.getSharedPreferences("servicio_tokens", Context.MODE_PRIVATE)
    private val oyentes = mutableListOf<FirebaseInstanceIdInternal.NewTokenListener>()

    override fun getId(): String = guardado("id")

    @Synchronized
    override fun getToken(): String {
        val nuevo = !prefs.contains("token")
        val token = guardado("token")
        if (nuevo) oyentes.forEach { it.onNewToken(token) }
        return token
    }

    override fun getTokenTask(): Task<String> = Tasks.forResult(token)

    @Synchronized
    override fun deleteToken(senderId: String, scope: String) {
        prefs.edit().remove("token").commit()
    }

    @Synchronized
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
        oyentes.add(listener)
    }

    private fun guardado(clave: String): String = prefs.getString(clave, null)
        ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString(clave, it).commit() }
}

class ServicioTokensRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(FirebaseInstanceIdInternal::class.java)
            .add(Dependency.required(Context::class.java))
            .factory { ServicioTokens(it.get(Context::class.java)) }
            .build()
    )
}
