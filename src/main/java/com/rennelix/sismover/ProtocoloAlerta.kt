/*
 * Validates incoming alert payloads and records the ones already shown, so each alert appears only
 * once within a day. clave turns a message map into a deduplication key, or null to reject it.
 * aceptar calls clave, checks the key against the alertas_vistas preferences, and stores the key
 * with the current time.
 */
package com.rennelix.sismover

import android.content.Context

/**
 * Reglas de alerta de SismoVer: decide si un aviso recibido se muestra y
 * evita mostrar dos veces la misma alerta.
 */
object ProtocoloAlerta {

    /**
     * Clave de desduplicación, o null si el aviso es inválido/ambiguo (se
     * ignora). Para sismos: la alarmante (sirena) exige ≥4.6 en Colombia;
     * la silenciosa, ≥5.0 fuera de Colombia.
     */
    fun clave(d: Map<String, String>, ahora: Long = System.currentTimeMillis()): String? {
        val modo = d["modo"] ?: return null
        if (modo != "sirena" && modo != "silencioso") return null
        // Validar FECHA: numérica, pasada con tolerancia de 5 min (sin futuros
        // lejanos ni negativos) e inmediata (≤3 h). Descarta corruptos y restos.
        val fecha = d["fecha"]?.toLongOrNull() ?: return null
        // Example: with ahora = 20,000,000 ms, a fecha of up to 20,300,000 passes, and anything
        // below 9,200,000 (three hours earlier) is rejected.
        if (fecha <= 0L || fecha > ahora + 5L * 60_000L ||
            ahora - fecha > 3L * 60L * 60_000L) return null
        val magnitud = d["magnitud"]?.toDoubleOrNull()
        val lugar = d["lugar"].orEmpty()
        // A missing tipo is treated as sismo, but the coordinate check below reads d["tipo"]
        // directly, so it runs only when tipo is present.
        val tipoAviso = d["tipo"] ?: "sismo"
        when (tipoAviso) {
            "prueba" -> {
                // Test alerts need an idAlerta and a title starting with PRUEBA. Magnitude and
                // place are not checked for them.
                if (d["idAlerta"].isNullOrBlank() || d["titulo"]?.startsWith("PRUEBA") != true)
                    return null
            }
            "actualizar", "aviso" -> {
                if (modo != "silencioso") return null
            }
            "sismo" -> {
                if (magnitud == null || !magnitud.isFinite() ||
                    magnitud < -2.0 || magnitud > 10.0 || lugar.isBlank()) return null
                // Case-insensitive substring match, so any place text that names Colombia counts
                // as inside.
                val enColombia = lugar.contains("colombia", ignoreCase = true)
                if (modo == "sirena") {
                    if (!enColombia || magnitud < 4.6) return null
                } else {
                    if (enColombia || magnitud < 5.0) return null
                }
                // Con sirena y tipo "sismo" explícito, las coordenadas son
                // obligatorias y deben caer en Colombia.
                if (d["tipo"] == "sismo" && modo == "sirena") {
                    val lat = d["lat"]?.toDoubleOrNull() ?: return null
                    val lng = d["lng"]?.toDoubleOrNull() ?: return null
                    // Coordinates must fall inside a box of latitude -5 to 13.5 and longitude -82
                    // to -66. NaN or infinite values are rejected first.
                    if (!lat.isFinite() || !lng.isFinite() ||
                        lat !in -5.0..13.5 || lng !in -82.0..-66.0) return null
                }
            }
            "ubicacion_dudosa" -> {
                if (modo != "silencioso" || magnitud == null || !magnitud.isFinite() ||
                    magnitud < 4.6 || magnitud > 10.0 || !lugar.contains("colombia", true)) return null
            }
            else -> return null
        }
        // Without idAlerta, the key is built from the fields, e.g. 5000|Cali, Colombia|4.8|sirena.
        // A null magnitude shows as the text null.
        return d["idAlerta"] ?: "$fecha|$lugar|$magnitud|$modo"
    }

    /**
     * True si el aviso es válido y no se había mostrado; en ese caso lo
     * registra. Las entradas se podan a 24 h. Synchronized: evita que dos
     * mensajes casi simultáneos acepten la misma clave.
     */
    @Synchronized
    fun aceptar(ctx: Context, d: Map<String, String>): Boolean {
        val id = clave(d) ?: return false
        val p = ctx.getSharedPreferences("alertas_vistas", Context.MODE_PRIVATE)
        // A key that is already present means the same alert was accepted earlier and has not been
        // pruned yet.
        if (p.contains(id)) return false

        // Poda lo registrado hace más de 24 h.
        val e = p.edit()
        val corte = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        // Only Long values are pruned. Every entry is written as a Long below.
        for ((k, v) in p.all) if (v is Long && v < corte) e.remove(k)
        // commit writes synchronously, so the key is stored before the lock is released and the
        // next caller sees it.
        e.putLong(id, System.currentTimeMillis()).commit()
        return true
    }
}
