/*
 * Stand-in for the project's backend, which can't be had here: one small HTTPS server on
 * 127.0.0.1:443 serving the routes the app calls, told apart by their host names (stubs/hosts
 * points them at this machine, target/backend.p12 holds its certificate).
 *   POST backend-alertas.example/api/lo-senti?id=ID  counts one vote per call; unknown id: 404
 *   POST backend-alertas.example/api/ciudad          keeps the choice per installation, answers a
 *        receipt; the same record again gets the same receipt, another one must bring the last
 *        receipt (else 409)
 *   POST backend-alertas.example/api/opinion         keeps the rating (1 to 5 stars, else 400)
 *   POST app-host.example/api/suscribir              keeps the token with radioKm, protocolo, version
 *   GET  actualizaciones.example/version.json        the version file it is given
 *   GET  app-host.example/SISMO_VER.apk              the APK it is given
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** [votos] holds the known earthquake ids with the votes they already have. */
class ServidorBackend(
    val votos: MutableMap<String, Long>,
    var version: File? = null,
    var apk: File? = null,
) {
    val ciudades = mutableMapOf<String, JSONObject>()
    private val ultimaCiudad = mutableMapOf<String, String>()
    val opiniones = mutableListOf<JSONObject>()
    val suscripciones = mutableMapOf<String, JSONObject>()
    private var servidor: HttpsServer? = null

    fun iniciar(): ServidorBackend {
        val clave = "sismover".toCharArray()
        val almacen = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("backend.keystore", "target/backend.p12")).use { load(it, clave) }
        }
        val llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(almacen, clave) }
        val tls = SSLContext.getInstance("TLS").apply { init(llaves.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { atender(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun detener() {
        servidor?.stop(0)
        servidor = null
    }

    private fun atender(x: HttpExchange) = try {
        // One request per connection, so none is left waiting on a stopped server.
        x.responseHeaders.add("Connection", "close")
        responderRuta(x)
    } finally {
        x.close()
    }

    private fun responderRuta(x: HttpExchange) {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val ruta = x.requestURI.path
        val cuerpo = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val post = x.requestMethod == "POST"
        synchronized(this) {
            when {
                post && host == "backend-alertas.example" && ruta == "/api/lo-senti" -> {
                    val id = x.requestURI.query.orEmpty().removePrefix("id=")
                    val n = votos[id]?.plus(1) ?: return responder(x, 404, JSONObject().put("ok", false))
                    votos[id] = n
                    responder(x, 200, JSONObject().put("ok", true).put("loSenti", n))
                }
                post && host == "backend-alertas.example" && ruta == "/api/ciudad" -> ciudad(x, JSONObject(cuerpo))
                post && host == "backend-alertas.example" && ruta == "/api/opinion" -> {
                    val o = JSONObject(cuerpo)
                    if (o.optInt("estrellas") !in 1..5 || !o.optBoolean("autorizo")) {
                        responder(x, 400, JSONObject().put("ok", false))
                    } else {
                        opiniones.add(o); responder(x, 200, JSONObject().put("ok", true))
                    }
                }
                post && host == "app-host.example" && ruta == "/api/suscribir" -> {
                    val s = JSONObject(cuerpo)
                    suscripciones[s.getString("token")] = s
                    responder(x, 200, JSONObject().put("ok", true))
                }
                !post && host == "actualizaciones.example" && ruta == "/version.json" -> archivo(x, version)
                !post && host == "app-host.example" && ruta == "/SISMO_VER.apk" -> archivo(x, apk)
                else -> responder(x, 404, JSONObject().put("ok", false))
            }
        }
    }

    private fun ciudad(x: HttpExchange, envio: JSONObject) {
        val instalacion = envio.optString("instalacion")
        val anterior = ciudades[instalacion]
        if (anterior != null && ultimaCiudad[instalacion] == envio.toString()) {
            return responder(x, 200, JSONObject().put("ok", true).put("recibo", anterior))
        }
        val traido = envio.optJSONObject("recibo")
        if (instalacion.isEmpty() || !envio.optBoolean("autorizo") || traido?.toString() != anterior?.toString()) {
            return responder(x, 409, JSONObject().put("ok", false))
        }
        val recibo = JSONObject().put("instalacion", instalacion).put("ciudad", envio.optString("ciudad"))
            .put("numero", (anterior?.optInt("numero") ?: 0) + 1)
        ciudades[instalacion] = recibo
        ultimaCiudad[instalacion] = envio.toString()
        responder(x, 200, JSONObject().put("ok", true).put("recibo", recibo))
    }

    private fun archivo(x: HttpExchange, f: File?) {
        if (f == null || !f.isFile) return responder(x, 404, JSONObject().put("ok", false))
        x.sendResponseHeaders(200, f.length())
        f.inputStream().use { it.copyTo(x.responseBody) }
    }

    private fun responder(x: HttpExchange, codigo: Int, json: JSONObject) {
        val datos = json.toString().toByteArray(Charsets.UTF_8)
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(codigo, datos.size.toLong())
        x.responseBody.write(datos)
    }
}
