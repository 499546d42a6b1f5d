/*
 * Shows at most one optional dialog at a time, either a city choice or a star rating, and sends
 * the answer to ApiInterfazSv on a background thread. A private SharedPreferences file remembers
 * what was offered, what is pending and what was sent. ofrecer decides which dialog to show, if
 * any. ciudad and opinion build the views and both go through abrir, which holds the single dialog
 * reference that abierto checks. Background results reach the views only through ui, so after
 * cerrar no entry point shows anything and late replies are dropped.
 */
package com.rennelix.sismover

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.UUID
import org.json.JSONObject

/*
 * Shared constants for the optional surveys: the city choices, where the first entry is the
 * fallback selection, and the links that the dialogs open.
 */
val CIUDADES_SV = listOf(
    "Prefiero no decir", "Cali", "Palmira", "Jamundí", "Yumbo",
    "Buga", "Tuluá", "Bogotá", "Medellín", "Otra",
)

const val URL_GUIA_SV =
    "https://repositorio.gestiondelriesgo.gov.co/handle/20.500.11762/41025"
const val URL_GOOGLE_ALERTAS =
    "https://support.google.com/android/answer/9319337?hl=es"
const val URL_ATENCION_SV = "https://wa.me/570000000000"
const val URL_RESENA_GOOGLE = "https://g.page/r/REVIEW_ID/review"

/** Gestiona y presenta los mensajes opcionales ciudad y opinión. */
class EncuestasSismo(
    private val a: MainActivity,
    private val puedeMostrar: () -> Boolean,
) {
    private val prefs = a.getSharedPreferences("sv4_encuestas", Context.MODE_PRIVATE)
    private var dialogo: AlertDialog? = null
    /**
     * One-way flag: once cerrar sets it, ofrecer, ciudad, opinion, abrir and ui all do nothing.
     */
    private var cerrado = false

    init {
        // Only the first construction stores the time, so the three-day count in ofrecer runs from
        // first use.
        if (!prefs.contains("inicio")) prefs.edit().putLong("inicio", System.currentTimeMillis()).apply()
    }

    val abierto: Boolean get() = dialogo?.isShowing == true
    /**
     * Returns the stored identifier, or creates a UUID without dashes (32 hex characters) and
     * saves it with a synchronous commit so later calls get the same value. City and rating use
     * separate keys and so separate identifiers.
     */
    private fun id(k: String): String = prefs.getString(k, null) ?: UUID.randomUUID().toString()
        .replace("-", "").also { prefs.edit().putString(k, it).commit() }

    /**
     * Yields null both when the key is missing and when the stored text is not valid JSON, so a
     * corrupt entry behaves as if it were absent.
     */
    private fun objeto(k: String): JSONObject? = prefs.getString(k, null)
        ?.let { try { JSONObject(it) } catch (_: Exception) { null } }

    /**
     * Runs the block on the main thread, and only if the instance is not closed and the activity
     * is neither finishing nor destroyed, so a late network reply never touches dead views.
     */
    private fun ui(f: () -> Unit) = a.runOnUiThread { if (!cerrado && !a.isDestroyed && !a.isFinishing) f() }
    fun cerrar() { cerrado = true; dialogo?.dismiss(); dialogo = null }

    /** Muestra a lo sumo un mensaje, ciudad u opinión. */
    // El mensaje de ciudad se ofrece una vez cuando [activado] es true. El de opinión
    // se ofrece tras 3 días desde el primer uso y solo a quien no lo vio ni opinó antes.
    fun ofrecer(activado: Boolean) {
        if (cerrado || abierto || !puedeMostrar()) return
        // The city dialog takes priority: while it is still owed, this branch returns even if the
        // dialog could not be shown, so the rating dialog is never offered in the same call.
        if (activado && !prefs.getBoolean("ciudad_ofrecida", false)) {
            // Marcar ofrecida solo al mostrarse efectivamente.
            if (ciudad()) prefs.edit().putBoolean("ciudad_ofrecida", true).apply()
            return
        }
        val inicio = prefs.getLong("inicio", 0)
        val listaOpinion = prefs.getBoolean("opinion_ofrecida", false) ||
            prefs.getBoolean("opinion_enviada", false)
        // 72 h is 259,200,000 ms. A missing start time reads as 0 and never qualifies.
        val seCumplieronTresDias = inicio > 0 &&
            System.currentTimeMillis() - inicio >= 72L * 60 * 60 * 1000
        // opinion() is evaluated last, so its dialog is built only when the time and flag
        // conditions already hold.
        if (seCumplieronTresDias && !listaOpinion && opinion()) {
            prefs.edit().putBoolean("opinion_ofrecida", true).apply()
        }
    }

    private fun abrir(titulo: String, v: View): Boolean {
        if (cerrado || abierto || !puedeMostrar()) return false
        val d = AlertDialog.Builder(a).setTitle(titulo).setView(v)
            .setNegativeButton("Cerrar", null).create()
        dialogo = d
        // The identity check stops a late dismiss from an earlier dialog from clearing the
        // reference to a newer one.
        d.setOnDismissListener { if (dialogo === d) dialogo = null }
        d.show()
        return true
    }

    fun ciudad(): Boolean {
        if (cerrado || abierto || !puedeMostrar()) return false
        val v = a.layoutInflater.inflate(R.layout.sv_dialog_ciudad, null)
        val lista = v.findViewById<Spinner>(R.id.svCiudadLista)
        lista.adapter = ArrayAdapter(
            a, android.R.layout.simple_spinner_dropdown_item, CIUDADES_SV,
        )
        // Si ya existe un envío pendiente, se reenvía ese mismo registro en lugar de duplicarlo.
        val pendiente = objeto("ciudad_pendiente")
        val ultimo = objeto("ciudad_recibo")
        // optString returns an empty string for a missing key, and indexOf then gives -1, which
        // coerceAtLeast turns into 0. So the fallback is always the first city.
        val inicial = pendiente?.optString("ciudad") ?: ultimo?.optString("ciudad")
            ?: "Prefiero no decir"
        lista.setSelection(CIUDADES_SV.indexOf(inicial).coerceAtLeast(0))
        // The spinner stays locked while a record is pending, so the city shown matches the record
        // that will be resent.
        lista.isEnabled = pendiente == null
        val msg = v.findViewById<TextView>(R.id.svCiudadMsg)
        if (pendiente != null) {
            msg.text = "Hay una elección pendiente. Confírmala antes de cambiarla."
        }
        v.findViewById<Button>(R.id.svCiudadAtencion).setOnClickListener {
            a.abrirUrlInterfaz(URL_ATENCION_SV)
        }
        val boton = v.findViewById<Button>(R.id.svCiudadGuardar)
        boton.setOnClickListener {
            if (!v.findViewById<CheckBox>(R.id.svCiudadConsent).isChecked) {
                msg.text = "Marca la autorización si deseas guardar."; return@setOnClickListener
            }
            // A pending record is reused unchanged, so a retry sends the same installation id and
            // city. Otherwise a new record carries the last receipt, or JSON null if there is
            // none.
            val envio = objeto("ciudad_pendiente") ?: JSONObject().put("instalacion", id("ciudad_id"))
                .put("ciudad", lista.selectedItem.toString())
                .put("recibo", objeto("ciudad_recibo") ?: JSONObject.NULL)
                .put("autorizo", true)
            // The record is saved before any network call; if the commit fails, nothing is sent.
            if (!prefs.edit().putString("ciudad_pendiente", envio.toString()).commit()) {
                msg.text = "No se pudo guardar localmente."; return@setOnClickListener
            }
            boton.isEnabled = false; lista.isEnabled = false; msg.text = "Guardando…"
            Thread {
                try {
                    val r = ApiInterfazSv.post("ciudad", envio)
                    // Any reply without ok set to true counts as a failure, and the thrown message
                    // is what the user sees.
                    check(r.optBoolean("ok"))
                    val recibo = r.getJSONObject("recibo")
                    // A single commit stores the receipt, clears the pending record and marks the
                    // city as offered, so a later open starts unlocked and preselects the saved
                    // city.
                    prefs.edit().putString("ciudad_recibo", recibo.toString())
                        .remove("ciudad_pendiente")
                        .putBoolean("ciudad_ofrecida", true).commit()
                    ui {
                        boton.isEnabled = true; lista.isEnabled = true
                        msg.text = "Elección guardada. Tus alertas no cambian."
                    }
                } catch (e: Exception) {
                    // The pending record is kept and only the button is re-enabled, so the spinner
                    // stays locked and the next press resends the same record.
                    ui { boton.isEnabled = true; msg.text = e.message ?: "Intenta más tarde." }
                }
            }.start()
        }
        val mostrada = abrir("¿En qué ciudad estás? (opcional)", v)
        // The city is also marked as offered here, so a direct call to ciudad counts as the
        // one-time offer too.
        if (mostrada) prefs.edit().putBoolean("ciudad_ofrecida", true).apply()
        return mostrada
    }

    fun opinion(): Boolean {
        if (cerrado || abierto || !puedeMostrar()) return false
        val v = a.layoutInflater.inflate(R.layout.sv_dialog_opinion, null)
        val estrellas = v.findViewById<RatingBar>(R.id.svEstrellas)
        val comentario = v.findViewById<EditText>(R.id.svComentario)
        val consentimiento = v.findViewById<CheckBox>(R.id.svOpinionConsent)
        val enviar = v.findViewById<Button>(R.id.svOpinionEnviar)
        val msg = v.findViewById<TextView>(R.id.svOpinionMsg)
        val google = v.findViewById<Button>(R.id.svOpinionGoogle)
        // El botón «Opinar en Google» arranca oculto y solo se muestra si
        // URL_RESENA_GOOGLE es un enlace https.
        google.visibility = View.GONE
        // The Google button appears only for an https link.
        if (URL_RESENA_GOOGLE.startsWith("https://")) {
            google.visibility = View.VISIBLE
            google.setOnClickListener { a.abrirUrlInterfaz(URL_RESENA_GOOGLE) }
        }
        // After a previous successful send, the dialog opens with the inputs already hidden.
        if (prefs.getBoolean("opinion_enviada", false)) {
            completado(estrellas, comentario, consentimiento, enviar, v, msg)
        }
        v.findViewById<Button>(R.id.svOpinionAtencion).setOnClickListener {
            a.abrirUrlInterfaz(URL_ATENCION_SV)
        }
        enviar.setOnClickListener {
            // A rating of 0 (no stars) or a missing consent is rejected. toInt truncates, so 3.5
            // stars is sent as 3.
            if (estrellas.rating.toInt() !in 1..5 || !consentimiento.isChecked) {
                msg.text = "Selecciona de 1 a 5 estrellas y autoriza si deseas enviar."
                return@setOnClickListener
            }
            // Nothing is stored before sending, so after a failure a retry builds a new record
            // from the current inputs, keeping only the same opinion_id.
            val envio = JSONObject().put("instalacion", id("opinion_id")).put("autorizo", true)
                .put("estrellas", estrellas.rating.toInt())
                .put("comentario", comentario.text.toString())
            enviar.isEnabled = false; msg.text = "Enviando…"
            Thread {
                try {
                    val r = ApiInterfazSv.post("opinion", envio)
                    check(r.optBoolean("ok"))
                    // Setting both flags ensures ofrecer never offers the rating dialog again.
                    prefs.edit().putBoolean("opinion_enviada", true)
                        .putBoolean("opinion_ofrecida", true).commit()
                    ui { completado(estrellas, comentario, consentimiento, enviar, v, msg) }
                } catch (e: Exception) {
                    ui { enviar.isEnabled = true; msg.text = e.message ?: "Intenta más tarde." }
                }
            }.start()
        }
        return abrir("Califica SISMO VER", v)
    }

    /**
     * Hides the inputs and their label but leaves the message, support and Google buttons visible.
     */
    private fun completado(
        estrellas: RatingBar, comentario: EditText, consentimiento: CheckBox,
        enviar: Button, v: View, msg: TextView,
    ) {
        estrellas.visibility = View.GONE
        comentario.visibility = View.GONE
        consentimiento.visibility = View.GONE
        enviar.visibility = View.GONE
        v.findViewById<TextView>(R.id.svOpinionLabel).visibility = View.GONE
        msg.text = "Gracias por tu opinión. Ya registraste una calificación."
    }
}
