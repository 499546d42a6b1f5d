/*
 * Hosts the app's main screen. It starts the alert subscription through a background worker and
 * shows the worker's progress on the activate button. It listens to a Firebase Realtime Database
 * for server statistics, recent earthquakes and connection state, and lets the user vote that they
 * felt an event. Several flags work together as one gate so that only one dialog is on screen at a
 * time: `dialogoAbierto`, `dialogoInterfaz`, `encuestas.abierto` and `actualizador.ocupado`.
 * `onCreate` builds the helpers and listeners. `onResume` starts a 30-second refresh loop, and
 * `onPause`/`onDestroy` stop the loop, the sound test and every listener.
 */
package com.rennelix.sismover

import android.Manifest
import android.animation.ObjectAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.rennelix.sismover.databinding.ActivityMainBinding
import com.rennelix.sismover.databinding.ItemSismoBinding
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.UUID
import kotlin.math.max

/*
 * Shared constants: preference file and key names, a log tag, remote endpoints, and how many
 * earthquakes the list shows.
 */
private const val TAG = "SismoVer"

internal const val CLAVE_TOKEN = "token"
/**
 * Read by onNewToken to decide whether the subscription is renewed.
 */
internal const val CLAVE_ACTIVADO = "activado"

// URL de la base de datos Realtime.
internal const val URL_BASE_DATOS =
    "https://basedatos.example"

// Manifiesto de la última versión publicada.
internal const val URL_VERSION =
    "https://version.example/version.json"

// Cantidad de sismos visibles en la lista.
private const val CANTIDAD_VISIBLE = 3

// SharedPreferences de la app.
internal const val PREFS_SISMO_VER = "sismo_ver_prefs"

/**
 * Runs only on the main thread, except for the vote request, which posts its results back to the
 * main thread.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Keys used here are "activado", "solicitud_activacion" and one "senti_<id>" flag per voted
     * event.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences(PREFS_SISMO_VER, MODE_PRIVATE)
    }

    /**
     * Tracks whether the button currently shows the activated state. `marcarActivado` sets it, and
     * the non-active branches of `pintarSuscripcion` clear it.
     */
    private var activado = false
    private lateinit var actualizador: ActualizadorSismo
    private lateinit var encuestas: EncuestasSismo
    private var dialogoInterfaz: AlertDialog? = null
    private var conectado = false
    /**
     * These three are epoch-millisecond marks read from the stats node. A null value means
     * unknown, and `pintarEstadoServidor` treats null as not recent.
     */
    private var ultimoCiclo: Long? = null
    private var sgcOk: Long? = null
    private var usgsOk: Long? = null
    /**
     * Kept sorted newest first, because `pintarUltimo` takes the first Colombian entry as the
     * latest one.
     */
    private var sismosOrdenados: List<Sismo> = emptyList()
    /**
     * Lets empty views tell "still loading" apart from "no events match".
     */
    private var sismosCargados = false
    private var listaDesplegada = false
    private var animadorCirculo: ObjectAnimator? = null
    /**
     * Checked by the refresh loop, the survey gate and `puedeAbrirInterfaz`, so nothing pops up
     * while the screen is not visible.
     */
    private var enPrimerPlano = false
    private val relojInterfaz = Handler(Looper.getMainLooper())
    /**
     * Every listener attached through `escuchar` is recorded here, so `onDestroy` can detach
     * exactly those listeners.
     */
    private val escuchas = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Holds the ids with a vote request in flight, which blocks a second send for the same event.
     */
    private val votosPendientes = mutableSetOf<String>()
    /**
     * Holds the felt-count returned by the server after a vote, per event id. It lives in memory
     * only.
     */
    private val votosConfirmados = mutableMapOf<String, Long>()

    /**
     * Refresca el estado del servidor y ofrece encuestas solo mientras la
     * pantalla está visible; se detiene al irse a segundo plano.
     */
    private val refrescarInterfaz = object : Runnable {
        // The runnable reschedules itself every 30 s. The early return ends the chain once the
        // screen leaves the foreground or is destroyed.
        override fun run() {
            if (!enPrimerPlano || isDestroyed) return
            pintarEstadoServidor()
            ofrecerEncuestas()
            relojInterfaz.postDelayed(this, 30000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The updater may prompt only when no other dialog is up. `encuestas` is assigned after
        // this lambda is created, so the `isInitialized` check keeps an early call from touching
        // it before assignment.
        actualizador = ActualizadorSismo(this) {
            !dialogoAbierto && dialogoInterfaz?.isShowing != true &&
                (!::encuestas.isInitialized || !encuestas.abierto)
        }
        // Surveys additionally need the screen in the foreground and the updater idle.
        encuestas = EncuestasSismo(this) {
            enPrimerPlano && !dialogoAbierto && !actualizador.ocupado && dialogoInterfaz?.isShowing != true
        }
        prepararInterfaz()

        // A second tap after activation is ignored. Any unexpected exception is shown in the note
        // instead of crashing.
        binding.btnActivar.setOnClickListener {
            if (activado) return@setOnClickListener
            Toast.makeText(this, "Activando...", Toast.LENGTH_SHORT).show()
            try {
                pedirPermisoYActivar()
            } catch (e: Exception) {
                Log.e(TAG, "Error al activar", e)
                mostrarNota("⚠️ Error inesperado: ${e.message}")
            }
        }

        // When the list collapses, the scroll waits for the next layout pass and then returns to
        // the list title, because `renderSismos` has just removed most items.
        binding.btnDesplegar.setOnClickListener {
            listaDesplegada = !listaDesplegada
            renderSismos()
            if (!listaDesplegada) {
                binding.scrollPrincipal.post {
                    binding.scrollPrincipal.smoothScrollTo(0, binding.tituloSismos.top)
                }
            }
        }

        AlertaSismoService.recuperarVolumen(this)

        crearCanalesAlerta(this)

        try {
            // `versionName` may be null, which leaves an empty suffix. Any lookup failure keeps
            // the label from the layout.
            val v = packageManager.getPackageInfo(packageName, 0).versionName
            binding.txtVersion.text = "SISMO VER · versión ${v ?: ""}"
        } catch (e: Exception) {}

        iniciarGiroCirculo(lento = true)
        cargarStats()
        cargarSismos()
        // Either flag re-runs the subscription worker on launch. This includes the case where
        // activation was requested but never confirmed.
        if (prefs.getBoolean(CLAVE_ACTIVADO, false) || prefs.getBoolean("solicitud_activacion", false)) {
            reconfirmarSuscripcion()
        }
    }

    override fun onResume() {
        super.onResume()
        enPrimerPlano = true
        // Removing the callback first keeps repeated resumes from stacking a second refresh chain.
        // The first refresh runs after 2.5 s.
        relojInterfaz.removeCallbacks(refrescarInterfaz)
        relojInterfaz.postDelayed(refrescarInterfaz, 2500L)
        // Update flags count only if `AccionActualizar.valida` accepts the intent, and a direct
        // update implies a check. For example, only "sv_actualizar"=true gives
        // pedirActualizacion=false and pedirRevision=true.
        val pedirActualizacion = AccionActualizar.valida(this, intent) &&
            intent.getBooleanExtra("sv_actualizar_directo", false)
        val pedirRevision = pedirActualizacion ||
            (AccionActualizar.valida(this, intent) && intent.getBooleanExtra("sv_actualizar", false))
        // The extras are cleared so that a later resume with the same intent does not repeat the
        // request.
        intent.removeExtra("sv_actualizar_directo")
        intent.removeExtra("sv_actualizar")
        // Cada vez que se abre la app revisamos que todo siga listo para que
        // suene a todo volumen.
        if (!pedirRevision && prefs.getBoolean(CLAVE_ACTIVADO, false)) revisarAjustesCriticos()
        // Called on every resume, with false/false when the intent asked for nothing.
        actualizador.revisar(pedirActualizacion, pedirRevision)
    }

    override fun onNewIntent(nuevo: Intent) {
        super.onNewIntent(nuevo)
        // Storing the new intent means `onResume`, which runs next, reads it. The extras are
        // removed here once acted on, so `onResume` does not trigger the same request a second
        // time.
        setIntent(nuevo)
        val pedirActualizacion = AccionActualizar.valida(this, nuevo) &&
            nuevo.getBooleanExtra("sv_actualizar_directo", false)
        val pedirRevision = pedirActualizacion ||
            (AccionActualizar.valida(this, nuevo) && nuevo.getBooleanExtra("sv_actualizar", false))
        if (pedirActualizacion || pedirRevision) {
            nuevo.removeExtra("sv_actualizar_directo")
            nuevo.removeExtra("sv_actualizar")
            actualizador.revisar(pedirActualizacion, true)
        }
    }

    override fun onPause() {
        // Clearing the flag before removing the callback makes an already-queued run return early
        // as well.
        enPrimerPlano = false
        relojInterfaz.removeCallbacks(refrescarInterfaz)
        detenerPruebaLocal()
        super.onPause()
    }

    override fun onDestroy() {
        // Clearing all messages also drops the pending tone stop and any delayed survey offer.
        relojInterfaz.removeCallbacksAndMessages(null)
        detenerPruebaLocal()
        animadorCirculo?.cancel()
        escuchas.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        escuchas.clear()
        if (::encuestas.isInitialized) encuestas.cerrar()
        dialogoInterfaz?.dismiss()
        // Nulling the tracked work id makes late `WorkInfo` updates and deadline repaints return
        // early.
        plazoSuscripcion?.let(relojSuscripcion::removeCallbacks)
        trabajoSuscripcion = null
        actualizador.cerrar()
        super.onDestroy()
    }

    /**
     * Set only while an `avisar` reminder is showing.
     */
    private var dialogoAbierto = false

    /**
     * Revisa los ajustes del sistema que impactan que la alerta de sismo se
     * escuche (notificaciones, canales de alerta, excepción de batería y
     * pantalla completa). Muestra un recordatorio por el primer ajuste que
     * esté desactivado.
     */
    private fun revisarAjustesCriticos() {
        // Nunca apilar recordatorios ni interrumpir encuestas/pruebas.
        if (dialogoAbierto) return
        // The `isInitialized` checks let this run even if it is reached before the helpers exist.
        if (dialogoInterfaz?.isShowing == true) return
        if (::encuestas.isInitialized && encuestas.abierto) return
        if (::actualizador.isInitialized && actualizador.ocupado) return
        // The checks run in priority order, and each one returns after showing its reminder. At
        // most one reminder appears per call; the next problem surfaces on a later resume once the
        // user fixes the first.
        val nm = getSystemService(NotificationManager::class.java)

        // 1) Notificaciones bloqueadas
        if (!nm.areNotificationsEnabled()) {
            avisar("Permitir notificaciones",
                "Las notificaciones están desactivadas. Actívalas para recibir alertas.") {
                startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            }
            return
        }

        // 2) Canales con sonido silenciado o deshabilitados
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel fails if it is missing, blocked (importance NONE) or has no sound. One bad
            // channel out of the two is enough.
            val canalMal = listOf(CANAL_NACIONAL, CANAL_LOCAL).any { id ->
                val c = nm.getNotificationChannel(id)
                c == null || c.importance == NotificationManager.IMPORTANCE_NONE ||
                    c.sound == null
            }
            if (canalMal) {
                avisar("Revisar sonido de alertas",
                    "Revisa que los canales de sismos estén habilitados y tengan sonido.") {
                    startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                }
                return
            }
        }

        // 3) Batería restringida
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // If the direct exemption request cannot be opened, the general battery-optimization list
        // is tried. A failure there is ignored.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            avisar("Permitir que suene con el celular bloqueado",
                "Para que la alarma de sismo suene aunque el celular esté dormido, " +
                "permite que SISMO VER funcione sin restricción de batería.\n\n" +
                "En la siguiente pantalla toca \"Permitir\".") {
                try {
                    startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")))
                } catch (e: Exception) {
                    try {
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (e2: Exception) {}
                }
            }
            return
        }

        // 4) Pantalla completa (Android 14+): si nunca se activó el permiso,
        // el celular bloqueado no encenderá la pantalla con la alarma de sismo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // `canUseFullScreenIntent` exists only from API 34, which the surrounding check
            // guarantees.
            if (!nm.canUseFullScreenIntent()) {
                avisar("Permitir alerta en pantalla completa",
                    "Para que la alerta encienda la pantalla como una alarma, activa " +
                    "\"Notificaciones de pantalla completa\" para SISMO VER en la " +
                    "siguiente pantalla.") {
                    try {
                        startActivity(Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName")
                        ))
                    } catch (_: Exception) {}
                }
                return
            }
        }
    }

    /**
     * Dismissing clears the flag and lets the updater check again, so an update prompt held back
     * by this reminder can now appear.
     */
    private fun avisar(titulo: String, texto: String, accion: () -> Unit) {
        dialogoAbierto = true
        AlertDialog.Builder(this)
            .setTitle(titulo)
            .setMessage(texto)
            .setPositiveButton("Ir a ajustes") { _, _ -> accion() }
            .setNegativeButton("Después", null)
            .setOnDismissListener {
                dialogoAbierto = false
                if (::actualizador.isInitialized) actualizador.revisar()
            }
            .show()
    }

    /**
     * Registered as a property initializer because launchers must exist before the activity is
     * started. After a denial the button stays clickable, so the user can retry.
     */
    private val pedirPermiso = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (concedido) {
            activarAlertas()
        } else {
            mostrarNota("⚠️ Rechazaste el permiso de notificaciones — sin él, la app no puede avisarte. Vuelve a tocar el botón para intentarlo de nuevo.")
        }
    }

    private val relojSuscripcion = Handler(Looper.getMainLooper())
    /**
     * Holds the 60-second deadline repaint for the current subscription work, so it can be
     * cancelled or replaced.
     */
    private var plazoSuscripcion: Runnable? = null
    /**
     * Only results for this id are painted. Older work being observed is ignored.
     */
    private var trabajoSuscripcion: UUID? = null

    private fun reconfirmarSuscripcion() {
        observarSuscripcion(SuscripcionWorker.renovar(this))
    }

    /**
     * `estado` is shared between the LiveData observer and the deadline runnable. After 60 s the
     * deadline repaints with the last known state and the larger elapsed time, so the view can
     * change even if the worker never reports again.
     */
    private fun observarSuscripcion(id: UUID) {
        plazoSuscripcion?.let(relojSuscripcion::removeCallbacks)
        trabajoSuscripcion = id
        val inicioMs = SystemClock.elapsedRealtime()
        var estado = "ENQUEUED"
        val plazo = Runnable { pintarSuscripcion(id, estado, inicioMs) }
        plazoSuscripcion = plazo
        relojSuscripcion.postDelayed(plazo, 60000L)
        pintarSuscripcion(id, estado, inicioMs)
        // The observation is tied to this activity's lifecycle. The id check drops updates from
        // work replaced by a newer request.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(id).observe(this) { info ->
            if (info == null || id != trabajoSuscripcion) return@observe
            estado = info.state.name
            if (info.state.isFinished) relojSuscripcion.removeCallbacks(plazo)
            pintarSuscripcion(id, estado, inicioMs)
            // After a confirmed subscription, the alert settings are checked first, and surveys
            // are offered 1.5 s later.
            if (info.state == WorkInfo.State.SUCCEEDED) {
                revisarAjustesCriticos()
                relojInterfaz.postDelayed({ ofrecerEncuestas() }, 1500)
            }
        }
    }

    /**
     * The subscription view is derived from the stored "activado" flag, the current notification
     * permission, the work state and the elapsed time.
     */
    private fun pintarSuscripcion(id: UUID, estado: String, inicioMs: Long) {
        if (id != trabajoSuscripcion || isDestroyed) return
        val permiso = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        val vista = EstadoSuscripcion.vista(
            prefs.getBoolean(CLAVE_ACTIVADO, false),
            permiso,
            estado,
            SystemClock.elapsedRealtime() - inicioMs
        )
        when (vista) {
            EstadoSuscripcion.Vista.ACTIVA -> {
                if (!activado) marcarActivado()
                mostrarNota(
                    if (estado == "SUCCEEDED") {
                        "Suscripción confirmada. Revisa los permisos de sonido y batería."
                    } else "Alertas activadas. Verificando la suscripción en segundo plano."
                )
            }
            // While confirming, the button is locked and shows progress but is not yet marked
            // activated.
            EstadoSuscripcion.Vista.CONFIRMANDO -> {
                activado = false
                binding.btnActivar.isClickable = false
                binding.btnActivar.background = ContextCompat.getDrawable(this, R.drawable.fondo_boton_rojo)
                binding.textoActivar.text = "Activando..."
                mostrarNota("Confirmando la suscripción...")
            }
            // Both states unlock the button and restore the slow spin, so the user can retry
            // activation.
            EstadoSuscripcion.Vista.PENDIENTE,
            EstadoSuscripcion.Vista.SIN_PERMISO -> {
                activado = false
                binding.btnActivar.isClickable = true
                binding.btnActivar.background = ContextCompat.getDrawable(this, R.drawable.fondo_boton_rojo)
                binding.textoActivar.text = "Activar alertas"
                iniciarGiroCirculo(lento = true)
                mostrarNota(
                    if (vista == EstadoSuscripcion.Vista.SIN_PERMISO) "⚠️ Notificaciones desactivadas. Actívalas en ajustes."
                    else "⚠️ Suscripción pendiente de confirmar. Puedes volver a intentarlo."
                )
            }
        }
    }

    /**
     * The previous animator is cancelled so only one rotation runs. A full turn takes 9 s in slow
     * mode and 4 s in fast mode.
     */
    private fun iniciarGiroCirculo(lento: Boolean) {
        animadorCirculo?.cancel()
        animadorCirculo = ObjectAnimator
            .ofFloat(binding.circuloPunteado, "rotation", 0f, 360f).apply {
                duration = if (lento) 9000L else 4000L
                interpolator = LinearInterpolator()
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
    }

    /**
     * The notification permission needs a runtime request only from API 33. Older versions
     * activate directly.
     */
    private fun pedirPermisoYActivar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ya = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (ya) activarAlertas()
            else pedirPermiso.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            activarAlertas()
        }
    }

    /**
     * "solicitud_activacion" is stored before the work starts, so the next launch re-confirms the
     * subscription even if this screen closes first.
     */
    private fun activarAlertas() {
        binding.btnActivar.isClickable = false
        binding.textoActivar.text = "Activando..."
        iniciarGiroCirculo(lento = false)
        mostrarNota("Pidiendo el identificador de este celular...")
        prefs.edit().putBoolean("solicitud_activacion", true).apply()
        observarSuscripcion(SuscripcionWorker.renovar(this))
    }

    private fun marcarActivado() {
        activado = true
        binding.btnActivar.isClickable = false
        binding.btnActivar.background = ContextCompat.getDrawable(this, R.drawable.fondo_boton_verde)
        binding.textoActivar.text = "Alertas activadas"
        iniciarGiroCirculo(lento = true)
    }

    private fun mostrarNota(texto: String) {
        binding.notaActivar.text = texto
    }

    /**
     * The listener fires on every change. Missing counters show as 0, and missing timestamps
     * become null, which reads as not recent.
     */
    private fun cargarStats() {
        try {
            val db = FirebaseDatabase.getInstance("https://sv-database.example")
            val ref = db.getReference("stats")

            escuchar(ref, object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    val suscritos = snap.child("suscritos").getValue(Long::class.java) ?: 0L
                    val hoy = snap.child("hoy").getValue(Long::class.java) ?: 0L
                    binding.statSuscritos.text = suscritos.toString()
                    binding.statHoy.text = hoy.toString()
                    ultimoCiclo = snap.child("ultimoCiclo").getValue(Long::class.java)
                    sgcOk = snap.child("sgcOk").getValue(Long::class.java)
                    usgsOk = snap.child("usgsOk").getValue(Long::class.java)
                    pintarEstadoServidor()
                }

                override fun onCancelled(error: DatabaseError) {
                    // No asumir que sigue vigilando con datos viejos.
                    ultimoCiclo = null; sgcOk = null; usgsOk = null
                    pintarEstadoServidor()
                    Log.e(TAG, "No se pudieron leer las estadísticas: ${error.message}")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error leyendo stats", e)
        }
    }

    /**
     * The list is rebuilt from the whole node on each change. Children without a magnitude or key
     * are skipped.
     */
    private fun cargarSismos() {
        try {
            val db = FirebaseDatabase.getInstance("https://sv-database.example")
            val ref = db.getReference("sismos")

            escuchar(ref, object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    val lista = mutableListOf<Sismo>()
                    for (hijo in snap.children) {
                        val magnitud = hijo.child("magnitud").getValue(Double::class.java) ?: continue
                        lista.add(Sismo(
                            magnitud = magnitud,
                            lugar = hijo.child("lugar").getValue(String::class.java) ?: "Ubicación no disponible",
                            profundidad = hijo.child("profundidad").getValue(Double::class.java),
                            fecha = hijo.child("fecha").getValue(Long::class.java) ?: 0L,
                            fechaTexto = hijo.child("fechaTexto").getValue(String::class.java) ?: "",
                            superficial = hijo.child("superficial").getValue(Boolean::class.java) ?: false,
                            id = hijo.key ?: continue,
                            fuente = hijo.child("fuente").getValue(String::class.java) ?: "",
                            lat = hijo.child("lat").getValue(Double::class.java),
                            lng = hijo.child("lng").getValue(Double::class.java),
                            loSenti = hijo.child("loSenti").getValue(Long::class.java) ?: 0L
                        ))
                    }
                    sismosCargados = true
                    // Sorted by `fecha`, descending. Entries missing a date get 0 and therefore
                    // sort last.
                    sismosOrdenados = lista.sortedByDescending { it.fecha }
                    renderSismos()
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e(TAG, "No se pudieron leer los sismos: ${error.message}")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Error leyendo sismos", e)
        }
    }

    /**
     * Rebuilds every row from `sismosOrdenados` on each call. It also repaints the latest-event
     * card.
     */
    private fun renderSismos() {
        binding.listaSismos.removeAllViews()
        pintarUltimo()

        // Magnitude spinner positions map to minimums: 0→0.0, 1→4.6, 2→5.0. Country position 1
        // ("Mundo") skips the Colombia filter.
        val minimo = when (binding.svMagnitud.selectedItemPosition) {
            1 -> 4.6; 2 -> 5.0; else -> 0.0
        }
        val filtrados = sismosOrdenados.filter {
            (binding.svPais.selectedItemPosition == 1 || esColombia(it)) && it.magnitud >= minimo
        }
        // With nothing to show, the message depends on whether data has arrived yet, and the
        // expand button is hidden.
        if (filtrados.isEmpty()) {
            val vacio = TextView(this).apply {
                text = if (sismosCargados) "Sin sismos para estos filtros." else "Cargando historial reciente…"
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.muted))
                textSize = 13.5f
                gravity = Gravity.CENTER
                setPadding(0, 30, 0, 30)
            }
            binding.listaSismos.addView(vacio)
            binding.btnDesplegar.visibility = View.GONE
            return
        }
        val visibles = if (listaDesplegada) filtrados else filtrados.take(CANTIDAD_VISIBLE)
        val inflador = LayoutInflater.from(this)
        for (s in visibles) {
            val item = ItemSismoBinding.inflate(inflador, binding.listaSismos, false)
            // Badge tiers: 5.0 and above is high, 4.6 up to 5.0 is medium, and below 4.6 is low. A
            // 4.8 event gets the medium badge.
            val fuerte = s.magnitud >= 5.0; val media = s.magnitud >= 4.6
            item.badgeMag.background = ContextCompat.getDrawable(
                this, if (fuerte) R.drawable.badge_alta else if (media) R.drawable.badge_media else R.drawable.badge_baja
            )
            item.badgeMag.setTextColor(ContextCompat.getColor(
                this, if (fuerte) R.color.rojo_claro else if (media) R.color.naranja else R.color.azul_claro
            ))
            item.badgeMag.text = String.format("%.1f", s.magnitud)
            item.txtLugar.text = s.lugar
            val prof = s.profundidad?.let { "$it km" } ?: ""
            item.txtDetalle.text = "${s.fechaTexto} · $prof" + if (s.superficial) " · superficial" else ""
            item.root.isClickable = true; item.root.isFocusable = true
            item.root.setOnClickListener { abrirDetalle(s) }
            item.txtDetalle.append(" · ${s.fuente.ifEmpty { "Fuente no disponible" }} · Ver detalle")
            binding.listaSismos.addView(item.root)
        }
        if (filtrados.size > CANTIDAD_VISIBLE) {
            binding.btnDesplegar.visibility = View.VISIBLE
            binding.btnDesplegar.text = if (listaDesplegada) "Ver menos ▴" else "Ver todos los sismos ▾"
        } else binding.btnDesplegar.visibility = View.GONE
    }

    /**
     * The pair is recorded before attaching, so `onDestroy` can remove it.
     */
    private fun escuchar(ref: DatabaseReference, l: ValueEventListener) {
        escuchas.add(ref to l); ref.addValueEventListener(l)
    }

    private fun prepararInterfaz() {
        // Spinner item positions are relied on by `renderSismos`, so the order of these labels
        // matters.
        binding.svPais.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Colombia", "Mundo"))
        binding.svMagnitud.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Todas", "M ≥ 4.6", "M ≥ 5.0"))
        val cambio = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Any filter change collapses the list and redraws it.
                listaDesplegada = false; renderSismos()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        binding.svPais.onItemSelectedListener = cambio; binding.svMagnitud.onItemSelectedListener = cambio
        binding.svGuia.setOnClickListener { abrirGuia() }
        binding.svEstoyBien.setOnClickListener { estoyBien() }
        binding.svGoogle.setOnClickListener {
            abrirUrlInterfaz(URL_GOOGLE_ALERTAS)
        }
        binding.svCiudad.setOnClickListener { encuestas.ciudad() }
        binding.svCalificar.setOnClickListener { encuestas.opinion() }
        binding.svProbarSonido.setOnClickListener {
            // The sound test is refused while any other dialog or the updater holds the screen.
            if (dialogoInterfaz?.isShowing == true || encuestas.abierto || dialogoAbierto || actualizador.ocupado) return@setOnClickListener
            mostrarDialogoInterfaz(
                AlertDialog.Builder(this)
                    .setTitle("Prueba de sonido local")
                    .setMessage("No es un sismo real. Sonará solo este celular, con su volumen actual de alarma.")
                    .setPositiveButton("Probar") { _, _ -> probarSonidoLocal() }
                    .setNegativeButton("Cancelar", null)
                    .create()
            )
        }
        try {
            // ".info/connected" is Firebase's built-in path reporting whether the client is
            // connected. A cancellation counts as disconnected.
            escuchar(FirebaseDatabase.getInstance("https://sv-database.example")
                .getReference(".info/connected"), object : ValueEventListener {
                    override fun onDataChange(s: DataSnapshot) {
                        conectado = s.getValue(Boolean::class.java) == true; pintarEstadoServidor()
                    }
                    override fun onCancelled(e: DatabaseError) { conectado = false; pintarEstadoServidor() }
                })
        } catch (_: Exception) {}
        pintarUltimo()
    }

    private fun ofrecerEncuestas() {
        if (::encuestas.isInitialized && enPrimerPlano && !isDestroyed) {
            encuestas.ofrecer(prefs.getBoolean(CLAVE_ACTIVADO, false))
        }
    }

    /**
     * The status is "ok" only when the client is connected, the last cycle is within -5 to +6 min
     * of now, and both sources are within -5 to +10 min. The negative bound allows for server
     * clocks running slightly ahead. Example: connected, cycle 4 min ago, SGC 8 min ago, USGS 2
     * min ago gives ok; with the cycle 7 min ago the title reads "Revisión no confirmada".
     */
    private fun pintarEstadoServidor() {
        val ahora = System.currentTimeMillis()
        val ciclo = ultimoCiclo
        val revisionReciente = ciclo != null && (ahora - ciclo) in -300_000L..360_000L
        val fuentesRecientes = esFresco(ahora, sgcOk) && esFresco(ahora, usgsOk)
        val ok = conectado && revisionReciente && fuentesRecientes
        binding.svEstadoTitulo.text = when {
            ok -> "SISMO VER vigilando"
            conectado -> "Revisión no confirmada"
            else -> "Sin conexión confirmada"
        }
        binding.svEstadoTitulo.setTextColor(ContextCompat.getColor(this,
            if (ok) R.color.verde_claro else R.color.amarillo))
        // Whole minutes, floored. A timestamp in the future shows as 0.
        val minutos = ciclo?.let { ((ahora - it) / 60_000).coerceAtLeast(0L) }
        binding.svEstadoDetalle.text = (minutos?.let { "Última revisión hace $it min" } ?: "Sin registro de revisión") +
            " · SGC ${if (esFresco(ahora, sgcOk)) "reciente" else "sin confirmar"}" +
            " / USGS ${if (esFresco(ahora, usgsOk)) "reciente" else "sin confirmar"}"
    }

    private fun esFresco(ahora: Long, marca: Long?): Boolean =
        marca != null && (ahora - marca) in -300_000L..600_000L

    /**
     * Matches on the place text only, ignoring case.
     */
    private fun esColombia(s: Sismo) = s.lugar.contains("Colombia", ignoreCase = true)

    private fun claseSismo(s: Sismo) = when {
        s.magnitud >= 5.0 -> "alta"
        s.magnitud >= 4.6 -> "media"
        else -> "baja"
    }

    private fun colorMag(s: Sismo): Int = ContextCompat.getColor(
        this, when (claseSismo(s)) {
            "alta" -> R.color.rojo_claro
            "media" -> R.color.amarillo
            else -> R.color.azul_claro
        }
    )

    /**
     * Locale.US keeps a decimal point regardless of device language.
     */
    private fun mag(s: Sismo): String = String.format(java.util.Locale.US, "%.1f", s.magnitud)

    private fun meta(s: Sismo): String {
        val prof = s.profundidad?.let { "$it km" } ?: "Profundidad no disponible"
        return "${s.fechaTexto} · $prof · ${s.fuente.ifEmpty { "Fuente no disponible" }}"
    }

    /**
     * Because the list is sorted newest first, the first Colombian match is the latest one. The
     * vote button is disabled first and re-enabled by `prepararVoto` only if voting is allowed.
     */
    private fun pintarUltimo() {
        val ultimo = sismosOrdenados.firstOrNull { esColombia(it) }
        binding.svUltimoMag.text = ultimo?.let(::mag) ?: "—"
        binding.svUltimoLugar.text = ultimo?.lugar
            ?: if (sismosCargados) "Sin eventos colombianos en el historial disponible." else "Cargando historial reciente…"
        binding.svUltimoMeta.text = ultimo?.let(::meta) ?: ""
        binding.svUltimoMag.setTextColor(ultimo?.let(::colorMag)
            ?: ContextCompat.getColor(this, R.color.amarillo))
        binding.svUltimoDetalle.isEnabled = ultimo != null
        binding.svUltimoSenti.isEnabled = false
        if (ultimo != null) {
            binding.svUltimoDetalle.setOnClickListener { abrirDetalle(ultimo) }
            prepararVoto(binding.svUltimoSenti, ultimo)
        } else binding.svUltimoSenti.text = "¿Lo sentiste?"
    }

    /**
     * Only https links with a host and no user info are opened. `require` throws when these fail,
     * and that failure and a missing browser both end in the toast.
     */
    internal fun abrirUrlInterfaz(url: String) {
        try {
            val uri = Uri.parse(url)
            require(uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo abrir el enlace.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun estoyBien() {
        val mensaje = "Estoy bien. Me encuentro a salvo."
        try {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, mensaje),
                "Compartir por WhatsApp u otra aplicación"
            ))
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo abrir Compartir.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The identity check keeps an older dialog's late dismissal from clearing a newer dialog's
     * reference.
     */
    private fun mostrarDialogoInterfaz(dialogo: AlertDialog) {
        dialogoInterfaz = dialogo
        dialogo.setOnDismissListener { if (dialogoInterfaz === dialogo) dialogoInterfaz = null }
        dialogo.show()
    }

    /**
     * The shared gate for user-opened dialogs: the screen must be in the foreground with no
     * reminder, update, survey or other dialog active.
     */
    private fun puedeAbrirInterfaz(): Boolean = enPrimerPlano && !dialogoAbierto &&
        !actualizador.ocupado && !encuestas.abierto && dialogoInterfaz?.isShowing != true

    private fun abrirGuia() {
        if (!puedeAbrirInterfaz()) return
        val contenido = layoutInflater.inflate(R.layout.sv_dialog_guia, null)
        contenido.findViewById<Button>(R.id.svGuiaEstoyBien).setOnClickListener { estoyBien() }
        contenido.findViewById<Button>(R.id.svGuiaFuente).setOnClickListener {
            abrirUrlInterfaz(URL_GUIA_SV)
        }
        mostrarDialogoInterfaz(AlertDialog.Builder(this)
            .setTitle("Qué hacer ante un sismo")
            .setView(contenido)
            .setNegativeButton("Volver", null)
            .create())
    }

    /**
     * The vote button inside the dialog uses the same per-event state as the list and the
     * latest-event card.
     */
    private fun abrirDetalle(s: Sismo) {
        if (!puedeAbrirInterfaz()) return
        val contenido = layoutInflater.inflate(R.layout.sv_dialog_detalle, null)
        contenido.findViewById<TextView>(R.id.svDetalleMag).apply {
            text = "${mag(s)} · MAGNITUD"; setTextColor(colorMag(s))
        }
        contenido.findViewById<TextView>(R.id.svDetalleLugar).text = s.lugar
        contenido.findViewById<TextView>(R.id.svDetalleMeta).text = meta(s) +
            "\nLatitud: ${s.lat ?: "—"} · Longitud: ${s.lng ?: "—"}"
        contenido.findViewById<TextView>(R.id.svDetalleFuente).text =
            "Fuente: ${s.fuente.ifEmpty { "No disponible" }}"
        val dialogo = AlertDialog.Builder(this)
            .setTitle("Detalle del sismo")
            .setView(contenido)
            .setNegativeButton("Volver", null)
            .create()
        prepararVoto(contenido.findViewById(R.id.svDetalleSenti), s)
        contenido.findViewById<Button>(R.id.svDetalleOficial).setOnClickListener {
            // A USGS event whose id looks like "usgs_abc123" opens that event's USGS page with id
            // "abc123". Other USGS events open the USGS map, and all other sources open the SGC
            // page.
            val oficial = when {
                s.fuente == "USGS" && s.id.matches(Regex("usgs_[A-Za-z0-9]+")) ->
                    "https://earthquake.usgs.gov/earthquakes/eventpage/${s.id.removePrefix("usgs_")}/executive"
                s.fuente == "USGS" -> "https://earthquake.usgs.gov/earthquakes/map/"
                else -> "https://www.sgc.gov.co/sismos"
            }
            abrirUrlInterfaz(oficial)
        }
        contenido.findViewById<Button>(R.id.svDetalleGuia).setOnClickListener {
            // Dismissing first makes `isShowing` false, so `abrirGuia` passes the gate.
            dialogo.dismiss(); abrirGuia()
        }
        mostrarDialogoInterfaz(dialogo)
    }

    /**
     * The count shown is the larger of the snapshot value and any server-confirmed value. Voting
     * is enabled only when the event has not been voted, has no request pending, and its id is
     * 3–80 letters, digits, "_" or "-", since the id goes into the request path as is.
     */
    private fun prepararVoto(boton: Button, s: Sismo) {
        val clave = "senti_${s.id}"
        val votado = prefs.getBoolean(clave, false)
        boton.text = (if (votado) "Lo sentiste" else "¿Lo sentiste?") +
            " · ${max(s.loSenti, votosConfirmados[s.id] ?: 0L)}"
        boton.isEnabled = !votado && s.id !in votosPendientes && s.id.matches(Regex("[A-Za-z0-9_-]{3,80}"))
        boton.setOnClickListener {
            // `add` returns false when a request for this id is already pending, so a rapid second
            // tap does nothing.
            if (prefs.getBoolean(clave, false) || !votosPendientes.add(s.id)) return@setOnClickListener
            // Repainting the card updates the other button for the same event, which may be
            // showing in the list card or the detail dialog.
            boton.isEnabled = false; pintarUltimo()
            // The request runs off the main thread. Every UI update goes back through
            // `runOnUiThread` and is skipped if the activity is gone.
            Thread {
                try {
                    val respuesta = ApiInterfazSv.post("lo-senti?id=${s.id}")
                    // A response without "ok"=true throws and takes the failure path.
                    check(respuesta.optBoolean("ok"))
                    // The voted flag is persisted before returning to the UI, so the vote counts
                    // even if the activity is destroyed.
                    prefs.edit().putBoolean(clave, true).apply()
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        votosPendientes.remove(s.id)
                        // The server's count is used when present, otherwise the snapshot count.
                        votosConfirmados[s.id] = respuesta.optLong("loSenti", s.loSenti)
                        prepararVoto(boton, s); pintarUltimo()
                    }
                } catch (_: Exception) {
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        votosPendientes.remove(s.id)
                        prepararVoto(boton, s); pintarUltimo()
                        Toast.makeText(this, "No se pudo registrar. Intenta más tarde.",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
    }

    private var pruebaTono: ToneGenerator? = null

    /**
     * Any running test is stopped first. The tone plays on the alarm stream at the generator
     * volume given, lasting 1800 ms. The stop is posted at 1900 ms, after the tone ends, and it
     * releases the generator and re-enables the button.
     */
    private fun probarSonidoLocal() {
        detenerPruebaLocal()
        try {
            val tono = ToneGenerator(AudioManager.STREAM_ALARM, 70)
            pruebaTono = tono
            binding.svProbarSonido.isEnabled = false
            tono.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 1800)
            relojInterfaz.postDelayed({ detenerPruebaLocal() }, 1900)
        } catch (_: Exception) {
            detenerPruebaLocal()
            Toast.makeText(this, "No se pudo probar el sonido.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Can be called repeatedly. The `binding` check allows a call before the layout is inflated.
     */
    private fun detenerPruebaLocal() {
        try { pruebaTono?.stopTone(); pruebaTono?.release() } catch (_: Exception) {}
        pruebaTono = null
        if (::binding.isInitialized) binding.svProbarSonido.isEnabled = true
    }
}
