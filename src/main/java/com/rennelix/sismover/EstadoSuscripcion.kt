/*
 * Maps the subscription inputs to one of four interface states in a fixed order of precedence.
 * Missing permission wins first, then the terminal job states FAILED, CANCELLED and SUCCEEDED. Any
 * other state falls to the time check against ESPERA_MS, and only then to the activation flag.
 */
package com.rennelix.sismover

/**
 * Decide qué estado de la suscripción se muestra al usuario.
 *
 * Función pura: el estado del trabajo de envío llega como String.
 */
object EstadoSuscripcion {

    /** Enumeración de estados para la interfaz. */
    enum class Vista {
        /** Suscripción activa. */
        ACTIVA,
        /** Envío en curso desde hace menos de [ESPERA_MS]. */
        CONFIRMANDO,
        /** Sin activar: el envío falló, se canceló, terminó sin activarse o superó la espera. */
        PENDIENTE,
        /** No hay permiso concedido. */
        SIN_PERMISO,
    }

    /**
     * Tiempo durante el que un envío sin estado terminal se sigue mostrando como en curso;
     * pasado este, se ofrece volver a activar.
     */
    const val ESPERA_MS = 60_000L

    /**
     * @param activada si la suscripción está activada.
     * @param permiso si hay permiso concedido.
     * @param estado estado del trabajo de envío.
     * @param transcurridoMs tiempo transcurrido desde el envío.
     */
    fun vista(activada: Boolean, permiso: Boolean, estado: String, transcurridoMs: Long): Vista = when {
        !permiso -> Vista.SIN_PERMISO
        // Envío fallido o cancelado: se ofrece volver a activar.
        estado == "FAILED" -> Vista.PENDIENTE
        estado == "CANCELLED" -> Vista.PENDIENTE
        // Envío terminado: activa solo si ya quedó activada.
        estado == "SUCCEEDED" -> if (activada) Vista.ACTIVA else Vista.PENDIENTE
        // Sin estado terminal: pasado ESPERA_MS se ofrece de nuevo la activación.
        else -> when {
            // The timeout is checked before activada, so a non-terminal job at 60,000 ms shows
            // PENDIENTE even if the subscription is activated. At 30,000 ms the same job shows
            // ACTIVA if activated, otherwise CONFIRMANDO.
            transcurridoMs >= ESPERA_MS -> Vista.PENDIENTE
            activada -> Vista.ACTIVA
            else -> Vista.CONFIRMANDO
        }
    }
}
