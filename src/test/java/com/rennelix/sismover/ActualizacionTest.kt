/*
 * Exercises the app's updater from start to finish under Robolectric. Each test publishes a
 * version manifest and a real signed APK through ServidorBackend, opens MainActivity through
 * Anfitrion, and drives the dialogs that follow by pressing their buttons. publicar builds the APK
 * with aapt and signs it with jarsigner. leerComoAnfitrion then starts a polling thread that
 * registers package info for every file the app drops into its download folder. That thread reads
 * the vigilar flag, which detener clears, so the threads started by publicar keep running until
 * teardown.
 */
package com.rennelix.sismover

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import backend.ServidorBackend
import java.io.File
import java.util.jar.JarFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 15: the update check, the download, its verification and the installer. */
@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared working folder for the manifest, the built APK and the keystores; mkdirs runs at
     * construction so the tools launched by sh always have a directory to run in.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "sismover-apk").apply { mkdirs() }
    /**
     * Path of the PKCS12 keystore that holds the build's signing key, read from the
     * backend.keystore system property; certificado and publicar both depend on it.
     */
    private val almacen = System.getProperty("backend.keystore")
    private val version = File(dir, "version.json")
    /**
     * The server is handed the version file and the APK path that publicar rewrites, so each
     * publish changes what the next update check sees.
     */
    private val servidor = ServidorBackend(mutableMapOf(), version, File(dir, "SISMO_VER.apk"))
    /**
     * Read on every loop by each watcher thread from leerComoAnfitrion; detener sets it false so
     * those threads end with the test.
     */
    private var vigilar = true

    @Before
    fun iniciar() {
        // iniciarProceso resets WorkManager, FirebaseApp and the providers, so it runs before the
        // server starts and before any activity is opened.
        Anfitrion.iniciarProceso()
        servidor.iniciar()
        // The host reports the installed app as signed by the build's certificate.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            firmantes(listOf(certificado(almacen)))
    }

    @After
    fun detener() {
        vigilar = false
        servidor.detener()
    }

    /**
     * SigningInfo has no public setter, so the signatures go in through its Robolectric shadow.
     */
    private fun firmantes(s: List<Signature>) = SigningInfo().also { shadowOf(it).setSignatures(s.toTypedArray()) }

    /**
     * Runs a command in dir with stderr merged into stdout and fails with the joined command line
     * when the exit code is not zero.
     */
    private fun sh(vararg orden: String) =
        check(ProcessBuilder(*orden).directory(dir).redirectErrorStream(true).start().waitFor() == 0) { orden.joinToString(" ") }

    /**
     * Loads the PKCS12 store with the fixed store password and takes the certificate under alias
     * backend, the same alias jarsigner and keytool use here.
     */
    private fun certificado(p12: String) = Signature(java.security.KeyStore.getInstance("PKCS12")
        .apply { File(p12).inputStream().use { load(it, "sismover".toCharArray()) } }.getCertificate("backend").encoded)

    /** An APK of this package built by aapt and signed with the key in [p12]. */
    private fun publicar(codigo: Int, p12: String = almacen, url: String = "https://app-host.example/SISMO_VER.apk") {
        // The manifest sets only the package, versionCode and versionName, so publicar(2) gives
        // versionCode 2 and versionName 1.2.
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.rennelix.sismover" android:versionCode="$codigo" android:versionName="1.$codigo"><application/></manifest>""")
        // Packages the manifest against the framework resources; -f overwrites the APK left by an
        // earlier publish.
        sh("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "SISMO_VER.apk")
        // The keystore argument decides the signer, which is how a test swaps in a foreign key.
        sh("jarsigner", "-keystore", p12, "-storepass", "sismover", "SISMO_VER.apk", "backend")
        // version.json advertises the same code and the given url; a test may edit it afterwards
        // so that it disagrees with the APK.
        version.writeText("""{"versionCode":$codigo,"versionName":"1.$codigo","url":"$url"}""")
        // Runs after signing because it reads the signer and the version from the finished file.
        leerComoAnfitrion(File(dir, "SISMO_VER.apk"))
    }

    /**
     * Robolectric cannot read an APK (getPackageArchiveInfo answers null): the host reads the one
     * it serves (package and version from aapt, signer from the JAR signature) and reports it for
     * each download the app starts.
     */
    private fun leerComoAnfitrion(apk: File) {
        // aapt dump badging prints a first line like package: name='…' versionCode='2' …; each
        // regex takes its first match, which is the package name and its code.
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
        val info = PackageInfo().apply {
            packageName = Regex("name='([^']+)'").find(badging)!!.groupValues[1]
            longVersionCode = Regex("versionCode='(\\d+)'").find(badging)!!.groupValues[1].toLong()
            // JarFile is opened with verification on, and an entry's certificates are only known
            // after its bytes have been read to the end.
            val firmantes = JarFile(apk, true).use { jar ->
                val e = jar.getJarEntry("AndroidManifest.xml"); jar.getInputStream(e).readBytes(); e.certificates
            }
            signingInfo = firmantes(firmantes.map { Signature(it.encoded) })
        }
        // The folder inside the app's cache where the app writes its downloads.
        val descargas = File(app.cacheDir, "actualizacion")
        Thread {
            // set.add returns false for a path already seen, so each file is registered once.
            val vistos = mutableSetOf<String>()
            while (vigilar) {
                descargas.listFiles()?.filter { vistos.add(it.path) }
                    ?.forEach { shadowOf(app.packageManager).setPackageArchiveInfo(it.path, info) }
                // Polls every millisecond so the info is in place before the app inspects a fresh
                // download.
                Thread.sleep(1)
            }
        }.start()
    }

    /**
     * Clicks a button of the showing dialog, then drains the main looper so the click handler and
     * anything it posts have run.
     */
    private fun pulsar(boton: Int) {
        (Anfitrion.dialogo().first as AlertDialog).getButton(boton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nuevaVersionSeDescargaVerificaEInstalaTrasElPermiso() {
        // publicar(1) offers nothing in the same-version test, so code 2 counts as newer.
        publicar(2)
        val c = Anfitrion.abrir()
        val a = c.get()
        assertEquals("Nueva versión disponible", Anfitrion.dialogo().second)
        pulsar(DialogInterface.BUTTON_POSITIVE)
        // Accepting the offer starts background work, so the permission dialog is waited for; the
        // progress dialog must have been shown along the way.
        Anfitrion.esperar { Anfitrion.titulo() == "Permitir actualización" }
        assertTrue("Actualizando SISMO VER" in ShadowDialog.getShownDialogs().map(Anfitrion::tituloDe))
        pulsar(DialogInterface.BUTTON_POSITIVE)
        // Without install permission, the second press opens the unknown-sources settings screen
        // for a result.
        val ajustes = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ajustes.intent.action)

        // The app is closed while settings is open; the next start offers the pending download.
        c.pause().stop().destroy()
        val otra = Anfitrion.abrir().get()
        assertEquals("Continuar actualización", Anfitrion.dialogo().second)
        pulsar(DialogInterface.BUTTON_POSITIVE)
        pulsar(DialogInterface.BUTTON_POSITIVE)
        // Permission is granted before the settings result is delivered, so the result handler
        // finds installs allowed and launches the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val pedido = shadowOf(otra).nextStartedActivityForResult
        shadowOf(otra).receiveResult(pedido.intent, Activity.RESULT_OK, null)
        val instalador = shadowOf(otra).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        // The installer gets a content URI from the app's own provider, under
        // actualizacion/descarga-, with read access granted.
        assertTrue(instalador.dataString!!.startsWith("content://com.rennelix.sismover.actualizaciones/actualizacion/descarga-"))
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun apkDeOtroFirmanteOVersionSeRechazaYSeBorra() {
        // Any old store is deleted first because keytool will not generate a key pair under an
        // alias the store already holds.
        val otraLlave = File(dir, "otra.p12").apply { delete() }.path
        sh("keytool", "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", otraLlave,
            "-storepass", "sismover", "-dname", "CN=otro")
        // Two rejected cases: version 2 signed by a foreign key, and version 3 signed by the build
        // key but advertised as 4, so the APK's code disagrees with the manifest.
        for ((codigo, llave) in listOf(2 to otraLlave, 3 to almacen)) {
            publicar(codigo, llave)
            if (codigo == 3) version.writeText(version.readText().replace("\"versionCode\":3", "\"versionCode\":4"))
            val c = Anfitrion.abrir()
            pulsar(DialogInterface.BUTTON_POSITIVE)
            // ocupado false marks the end of the download and its checks.
            Anfitrion.esperar { !Anfitrion.actualizador(c.get()).ocupado }
            assertEquals("No se pudo verificar o descargar la APK oficial. Intenta de nuevo.", ShadowToast.getTextOfLatestToast())
            // A rejected download must leave the download folder empty.
            assertTrue(File(app.cacheDir, "actualizacion").listFiles()!!.isEmpty())
            // Destroying the activity lets the next round open a fresh one.
            c.pause().stop().destroy()
        }
    }

    @Test
    fun mismaVersionNoOfreceNadaYUnaUrlAjenaSeRechaza() {
        publicar(1)
        Anfitrion.abrir()
        // Neither a dialog nor a toast means no update was offered for an equal version.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // A newer code but a url on another host, which the updater refuses with a toast and no
        // offer.
        publicar(2, url = "https://otro-host.example/SISMO_VER.apk")
        Anfitrion.abrir()
        assertEquals("La dirección de actualización no es válida.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun urlValidaSoloLaDelApkPropio() {
        // These cases accept only https with the default port, no user info, the exact APK path
        // and no fragment; an optional v query of up to four dotted parts is allowed, and five
        // parts are refused.
        assertTrue(UrlActualizacion.valida("https://app-host.example/SISMO_VER.apk"))
        assertTrue(UrlActualizacion.valida("https://app-host.example/SISMO_VER.apk?v=1.2.3.4"))
        assertFalse(UrlActualizacion.valida("https://app-host.example/SISMO_VER.apk?v=1.2.3.4.5"))
        assertFalse(UrlActualizacion.valida("http://app-host.example/SISMO_VER.apk"))
        assertFalse(UrlActualizacion.valida("https://app-host.example:8443/SISMO_VER.apk"))
        assertFalse(UrlActualizacion.valida("https://yo@app-host.example/SISMO_VER.apk"))
        assertFalse(UrlActualizacion.valida("https://app-host.example/otra.apk"))
        assertFalse(UrlActualizacion.valida("https://app-host.example/SISMO_VER.apk#x"))
    }
}
