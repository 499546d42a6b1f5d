/*
 * Checks a published JSON version file on a background thread and, if its versionCode is higher
 * than the installed one, downloads the APK into a cache subdirectory behind a progress dialog. It
 * then checks the package name, version code and signing-certificate hashes before opening the
 * system installer through a FileProvider URI. The ocupado flag is set for the whole flow and
 * cleared on every exit, so revisar does nothing while a flow is running. Without the install
 * permission, the version code and file name are stored in preferences before settings opens, and
 * the result callback or a later revisar reads them back to resume. cerrar stops background work
 * and drops pending UI callbacks.
 */
package com.rennelix.sismover

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Actualización dentro de la app: consulta el archivo de versión publicado;
 * si hay una versión mayor, ofrece descargarla (botón "Actualizar") y la
 * instala por encima (misma firma). Solo nuevas versiones (versionCode
 * mayor). Usa el FileProvider de la app para instalar.
 */
class ActualizadorSismo(
    private val a: MainActivity,
    private val puedeMostrar: () -> Boolean
) {

    /**
     * A missing versionCode parses as 0, which is never newer than the installed app; the name is
     * cut to 40 characters before it is shown in the dialog.
     */
    private data class Version(val codigo: Long, val nombre: String, val url: String)

    /**
     * Volatile because the download thread polls it while cerrar sets it on the main thread.
     */
    @Volatile private var cerrado = false
    /**
     * elapsedRealtime of the last network check; 0 means no check has run yet.
     */
    private var ultimaRevision = 0L
    /**
     * The one dialog currently shown; each step replaces the reference, and cerrar dismisses
     * whatever it holds.
     */
    private var dialogo: AlertDialog? = null

    /**
     * The keys "pendiente" and "archivo" keep a downloaded but not yet installed update across the
     * settings screen and process restarts.
     */
    private val prefs = a.getSharedPreferences("sv_actualizador", Context.MODE_PRIVATE)
    /**
     * Downloads live here, and the FileProvider used in instalar must expose this path.
     */
    private val dir = File(a.cacheDir, "actualizacion")

    /**
     * registerForActivityResult must run before the activity is started, so this object has to be
     * built during activity setup.
     */
    private val permiso = a.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Runs for any result code, and reads persisted state instead of captured values, so it
        // still works after the activity is recreated.
        val cod = prefs.getLong("pendiente", 0L)
        val archivo = prefs.getString("archivo", null)
            ?.takeIf { Regex("descarga-[A-Za-z0-9_-]+\\.apk").matches(it) }
            ?.let { File(dir, it) }
        // puedeInstalar is checked again because returning from settings does not mean the user
        // enabled the toggle.
        if (cod > 0L && archivo != null && puedeInstalar()) {
            instalar(cod, archivo)
        } else {
            // Clearing the keys stops the next revisar from offering to resume.
            prefs.edit().remove("pendiente").remove("archivo").apply()
            ocupado = false
            mensaje("Permiso no concedido. Puedes volver a intentar la actualización.")
        }
    }

    private fun vivo() = !cerrado && !a.isFinishing && !a.isDestroyed

    private fun ui(f: () -> Unit) {
        // vivo is checked when the block runs, not when it is posted, so results from threads that
        // finish after cerrar are dropped.
        a.runOnUiThread { if (vivo()) f() }
    }

    private fun mensaje(s: String) {
        if (vivo()) Toast.makeText(a, s, Toast.LENGTH_LONG).show()
    }

    private fun conexion(url: String) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // A 3xx answer is not followed; its code is not 200, so the check fails.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 20_000
            useCaches = false
        }

    /**
     * longVersionCode on API 28+ includes the major part; older releases only have the int
     * versionCode.
     */
    private fun actual(): Long {
        val p = a.packageManager.getPackageInfo(a.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode
        else p.versionCode.toLong()
    }

    var ocupado = false
        private set

    /**
     * @param directa Descarga la nueva versión sin mostrar antes el diálogo
     *   que la ofrece.
     * @param forzar Ignora el intervalo mínimo entre consultas y la condición
     *   de [puedeMostrar], y avisa del resultado con un mensaje.
     */
    fun revisar(directa: Boolean = false, forzar: Boolean = false) {
        // forzar skips puedeMostrar but never skips ocupado or vivo.
        if (ocupado || !vivo() || (!forzar && !puedeMostrar())) return
        val pendiente = prefs.getLong("pendiente", 0L)
        if (pendiente > 0L) {
            // Quedó una descarga pendiente de instalar: se ofrece reanudarla
            // sin volver a descargar la APK.
            val reanudado = prefs.getString("archivo", null)
                ?.takeIf { Regex("descarga-[A-Za-z0-9_-]+\\.apk").matches(it) }
                ?.let { File(dir, it) }
            // The keys are cleared before deciding, so resuming is offered at most once; a missing
            // file or a stale version falls through to a normal check.
            prefs.edit().remove("pendiente").remove("archivo").apply()
            // Example: pending 12 with 12 now installed means the update is already applied, so
            // nothing is offered.
            if (reanudado != null && reanudado.isFile && pendiente > actual()) {
                ocupado = true
                dialogo = AlertDialog.Builder(a)
                    .setTitle("Continuar actualización")
                    .setMessage("La descarga anterior está disponible. Toca Actualizar para continuar.")
                    .setPositiveButton("Actualizar") { _, _ ->
                        pedirOInstalar(pendiente, reanudado)
                    }
                    .setOnCancelListener {
                        // Cancelling only frees the flow; the APK stays in dir until the 48-hour
                        // purge.
                        ocupado = false
                    }
                    .create()
                dialogo?.show()
                return
            }
        }
        val ahora = SystemClock.elapsedRealtime()
        // Throttle: last check at 100 000 ms and now 150 000 ms gives 50 000 < 60 000, so it
        // returns; the first call always proceeds.
        if (!forzar && ultimaRevision != 0L && ahora - ultimaRevision < 60_000L) return
        // Stored before the request, so a failed check also starts the 60-second interval.
        ultimaRevision = ahora
        ocupado = true
        Thread {
            val v = try {
                // The timestamp makes each request URL distinct, so a cached copy is not reused.
                val c = conexion(
                    "https://actualizaciones.example/version.json?t=${System.currentTimeMillis()}"
                )
                try {
                    // Any failure here becomes v == null through the outer catch.
                    check(c.responseCode == 200)
                    val texto = c.inputStream.use { s ->
                        val buffer = ByteArray(4096)
                        val salida = ByteArrayOutputStream()
                        while (true) {
                            val n = s.read(buffer)
                            if (n < 0) break
                            // The body is capped at 32 768 bytes, tested before writing: 30 000
                            // stored plus a 4 096-byte read gives 34 096 and aborts.
                            check(salida.size() + n <= 32_768)
                            salida.write(buffer, 0, n)
                        }
                        String(salida.toByteArray(), Charsets.UTF_8)
                    }
                    val j = JSONObject(texto)
                    Version(
                        j.optLong("versionCode", 0L),
                        j.optString("versionName", "").take(40),
                        j.optString("url", "")
                    )
                } finally {
                    c.disconnect()
                }
            } catch (_: Exception) {
                null
            }
            // Handled on the main thread; every early return below clears ocupado.
            ui {
                if (v == null) {
                    ocupado = false
                    if (forzar) mensaje("No se pudo consultar la actualización. Intenta de nuevo.")
                    return@ui
                }
                if (v.codigo <= actual()) {
                    ocupado = false
                    if (forzar) mensaje("Ya tienes la versión disponible.")
                    return@ui
                }
                // This message appears even without forzar.
                if (!UrlActualizacion.valida(v.url)) {
                    ocupado = false
                    mensaje("La dirección de actualización no es válida.")
                    return@ui
                }
                // puedeMostrar is asked again because conditions may have changed during the
                // network wait.
                if (directa) descargar(v)
                else if (puedeMostrar()) ofrecer(v) else ocupado = false
            }
        }.start()
    }

    /**
     * Tapping Actualizar dismisses the dialog without firing the cancel listener, so ocupado stays
     * true while descargar takes over.
     */
    private fun ofrecer(v: Version) {
        dialogo = AlertDialog.Builder(a)
            .setTitle("Nueva versión disponible")
            .setMessage(
                "SISMO VER ${v.nombre}\n\n" +
                    "Toca Actualizar. Se instala encima de tu aplicación y conserva tus alertas."
            )
            .setPositiveButton("Actualizar") { _, _ -> descargar(v) }
            .setOnCancelListener {
                ocupado = false
            }
            .create()
        dialogo?.show()
    }

    private fun descargar(v: Version) {
        // Validated again because this method is also reached directly when directa is true.
        if (!UrlActualizacion.valida(v.url)) {
            ocupado = false
            return
        }
        // Padding is 24 dp in pixels, e.g. density 2.75 gives 66 px.
        val dp = a.resources.displayMetrics.density
        val barra = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            max = 100
        }
        val texto = TextView(a).apply { text = "Descargando…" }
        val vista = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (24 * dp).toInt(),
                (24 * dp).toInt(), (24 * dp).toInt())
            addView(texto)
            addView(barra)
        }
        // Not cancelable: it closes only on the thread's success or failure path or through
        // cerrar.
        dialogo = AlertDialog.Builder(a)
            .setTitle("Actualizando SISMO VER")
            .setView(vista)
            .setCancelable(false)
            .create()
        dialogo?.show()

        Thread {
            var temporal: File? = null
            try {
                check(dir.isDirectory || dir.mkdirs())
                // Files older than 48 h (172 800 000 ms) are removed, including APKs left by
                // abandoned pending installs.
                dir.listFiles()
                    ?.filter { System.currentTimeMillis() - it.lastModified() > 48L * 3_600_000L }
                    ?.forEach { it.delete() }
                // createTempFile gives a unique descarga-<digits>.apk name that matches the regex
                // used when resuming.
                val archivo = File.createTempFile("descarga-", ".apk", dir)
                temporal = archivo
                val c = conexion(v.url)
                try {
                    check(c.responseCode == 200)
                    val total = c.contentLengthLong
                    // contentLengthLong is -1 when the length is unknown and passes this test; the
                    // running count below still enforces the limit.
                    check(total <= MAX_APK)
                    var recibido = 0L
                    var mostrado = -1
                    c.inputStream.use { entrada ->
                        FileOutputStream(archivo).use { salida ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                // Checked on every chunk, so cerrar stops the download within one
                                // read.
                                check(!cerrado)
                                val n = entrada.read(buffer)
                                if (n < 0) break
                                recibido += n
                                check(recibido <= MAX_APK)
                                salida.write(buffer, 0, n)
                                // Example: 5 000 000 of 20 000 000 bytes gives 25; an unknown
                                // total gives -1, which keeps the bar indeterminate.
                                val p = if (total > 0L) {
                                    (recibido * 100 / total).toInt().coerceIn(0, 100)
                                } else -1
                                // The UI is posted only when the percentage changes, at most about
                                // 101 times, not once per 32 KiB chunk.
                                if (p != mostrado) {
                                    mostrado = p
                                    ui {
                                        barra.isIndeterminate = p < 0
                                        if (p >= 0) {
                                            barra.progress = p
                                            texto.text = "Descargando… $p%"
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An empty body, or one whose size differs from the announced Content-Length,
                    // is treated as truncated.
                    check(recibido > 0L && (total <= 0L || recibido == total))
                    check(!cerrado)
                    // verificar runs on this thread and can take a while, so cerrado is checked
                    // again afterwards.
                    check(verificar(v.codigo, archivo))
                    check(!cerrado)
                    // On success ocupado stays true and the file is kept for pedirOInstalar;
                    // return@Thread skips the cleanup below while finally still disconnects.
                    ui {
                        dialogo?.dismiss()
                        dialogo = null
                        pedirOInstalar(v.codigo, archivo)
                    }
                    return@Thread
                } finally {
                    c.disconnect()
                }
            } catch (_: Exception) {
            }
            // Reached only after an exception: the partial or rejected file is deleted.
            temporal?.delete()
            ui {
                dialogo?.dismiss()
                dialogo = null
                ocupado = false
                mensaje("No se pudo verificar o descargar la APK oficial. Intenta de nuevo.")
            }
        }.start()
    }

    /**
     * True only if the archive parses, has this package name, has exactly the announced version
     * code, is newer than the installed app, and has a non-empty set of signer hashes equal to the
     * installed one; any exception gives false.
     */
    private fun verificar(codigo: Long, apk: File): Boolean {
        return try {
            val pm = a.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            val instalada = pm.getPackageInfo(a.packageName, flags)
            val candidata = pm.getPackageArchiveInfo(apk.absolutePath, flags)
                ?: throw IllegalArgumentException("APK")
            val codigoCandidata = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                candidata.longVersionCode
            } else {
                candidata.versionCode.toLong()
            }
            // Each certificate becomes a lowercase hex SHA-256 of its encoded bytes; comparing
            // sets ignores signer order.
            val huellas = fun(p: PackageInfo): Set<String> {
                val firmas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    p.signingInfo?.apkContentsSigners
                } else {
                    @Suppress("DEPRECATION") p.signatures
                } ?: emptyArray()
                return firmas.map { firma ->
                    MessageDigest.getInstance("SHA-256").digest(firma.toByteArray())
                        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                }.toSet()
            }
            // Requiring a non-empty installed set stops two empty sets from counting as a match.
            candidata.packageName == a.packageName &&
                codigoCandidata == codigo &&
                codigoCandidata > actual() &&
                huellas(instalada).isNotEmpty() &&
                huellas(instalada) == huellas(candidata)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Below API 26 there is no per-app install permission to request.
     */
    private fun puedeInstalar(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            a.packageManager.canRequestPackageInstalls()

    private fun pedirOInstalar(codigo: Long, apk: File) {
        if (puedeInstalar()) {
            instalar(codigo, apk)
            return
        }
        dialogo = AlertDialog.Builder(a)
            .setTitle("Permitir actualización")
            .setMessage(
                "En la siguiente pantalla activa «Permitir desde esta fuente» " +
                    "para SISMO VER. Luego regresa: abriremos el instalador."
            )
            .setPositiveButton("Continuar") { _, _ ->
                try {
                    // commit writes synchronously, so the keys are stored before settings opens
                    // and can be read back even if the process is restarted meanwhile.
                    prefs
                        .edit()
                        .putLong("pendiente", codigo)
                        .putString("archivo", apk.name)
                        .commit()
                    // The package URI opens this app's own toggle.
                    permiso.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${a.packageName}")
                        )
                    )
                } catch (_: Exception) {
                    ocupado = false
                    prefs.edit().remove("pendiente").remove("archivo").apply()
                    mensaje("No se pudo abrir el permiso de instalación.")
                }
            }
            .setOnCancelListener {
                // Cancelling drops the pending state; the file stays until the 48-hour purge.
                ocupado = false
                prefs.edit().remove("pendiente").remove("archivo").apply()
            }
            .create()
        dialogo?.show()
    }

    private fun instalar(codigo: Long, apk: File) {
        // Pending state and ocupado are cleared first, so every outcome leaves the updater idle;
        // the file is verified again because it may have waited on disk behind the settings
        // screen.
        prefs.edit().remove("pendiente").remove("archivo").apply()
        ocupado = false
        if (!vivo() || !puedeInstalar() || !verificar(codigo, apk)) {
            mensaje("No se pudo validar la actualización. Intenta de nuevo.")
            return
        }
        try {
            // The authority, package name plus ".actualizaciones", must match the provider
            // declared for this app.
            val uri = FileProvider.getUriForFile(
                a, "${a.packageName}.actualizaciones", apk
            )
            // The read grant lets the installer open the content URI; installing over the existing
            // app relies on the matching signatures checked above.
            a.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (_: Exception) {
            mensaje("No se pudo abrir el instalador de Android.")
        }
    }

    fun cerrar() {
        // ocupado is not reset here; background threads see cerrado at their next check.
        cerrado = true
        dialogo?.dismiss()
        dialogo = null
    }

    companion object {
        /**
         * 80 × 1024 × 1024 = 83 886 080 bytes, applied to both the announced length and the
         * running count.
         */
        private const val MAX_APK = 80L * 1024L * 1024L
    }
}
