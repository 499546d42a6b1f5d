/*
 * Sends a POST, with an optional JSON body, to a fixed backend for a small set of routes, and
 * returns the response parsed as a JSONObject. Any status other than 200 becomes an exception
 * carrying a Spanish message meant for the user.
 */
package com.rennelix.sismover

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object ApiInterfazSv {
    // Solo se aceptan rutas conocidas; la respuesta se limita a 8 KB.
    @Throws(IOException::class, JSONException::class)
    fun post(ruta: String, datos: JSONObject?=null): JSONObject {
        // Other routes throw IllegalArgumentException before any connection is opened. lo-senti
        // needs an id of 3 to 80 letters, digits, underscores or hyphens.
        require(ruta == "ciudad" || ruta == "opinion" ||
            ruta.matches(Regex("lo-senti\\?id=[A-Za-z0-9_-]{3,80}")))
        val c=(URL("https://backend-alertas.example/api/$ruta").openConnection() as HttpURLConnection)
        try {
            c.requestMethod="POST"; c.connectTimeout=10000; c.readTimeout=12000
            // Redirects are not followed, so a 3xx response ends up in the non-200 branch.
            c.instanceFollowRedirects=false; c.useCaches=false
            if (datos!=null){c.doOutput=true; c.setRequestProperty("Content-Type","application/json; charset=utf-8")
                c.outputStream.use{it.write(datos.toString().toByteArray(Charsets.UTF_8))}}
            val code=c.responseCode
            // error() throws IllegalStateException, not IOException.
            if(code!=200)error(when(code){404->"El sismo ya no est\u00e1 disponible."
                409->"No se pudo confirmar el recibo. Contacta atenci\u00f3n si persiste."
                429->"Hay muchas solicitudes. Intenta m\u00e1s tarde."
                else->"No se pudo guardar. Intenta m\u00e1s tarde."})
            val raw=c.inputStream.use{i->
                val out=ByteArrayOutputStream(); val b=ByteArray(1024)
                while(true){val n=i.read(b);if(n<0)break
                    // Fails once the body passes 8192 bytes: eight full 1 024-byte reads fit, and
                    // one byte more throws.
                    require(out.size()+n<=8192); out.write(b,0,n)}
                out.toByteArray()}
            return JSONObject(String(raw, Charsets.UTF_8))} finally{c.disconnect()}
    }
}
