/*
 * Checks that an update download URL matches one fixed HTTPS location before it is used.
 */
package com.rennelix.sismover

import java.net.URI

object UrlActualizacion {

    /**
     * Acepta solo la URL https del APK en el host propio, sin puerto, usuario
     * ni fragmento, con la ruta exacta y una consulta opcional "v=X[.Y...]".
     */
    fun valida(url: String): Boolean {
        // A malformed string makes URI throw, which returns false. For example, "?v=1.2.3" passes,
        // but "?v=1.2.3.4.5" fails because at most four numeric parts are allowed.
        return try {
            val u = URI(url)
            u.scheme == "https" &&
                u.host == "app-host.example" &&
                u.port == -1 &&
                u.rawUserInfo == null &&
                u.rawPath == "/SISMO_VER.apk" &&
                u.rawFragment == null &&
                (u.rawQuery == null || u.rawQuery.matches(Regex("v=[0-9]+(?:\\.[0-9]+){0,3}")))
        } catch (_: Exception) {
            false
        }
    }
}
