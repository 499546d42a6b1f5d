/*
 * Pins the precedence of EstadoSuscripcion.vista. A false second argument gives SIN_PERMISO even
 * with SUCCEEDED, and FAILED and CANCELLED give PENDIENTE. With RUNNING, the last argument
 * decides: 59_999 gives ACTIVA and 60_000 gives PENDIENTE.
 */
package com.rennelix.sismover

import com.rennelix.sismover.EstadoSuscripcion.Vista
import org.junit.Assert.assertEquals
import org.junit.Test

class EstadoSuscripcionTest {
    @Test
    fun ordenDePrecedencia() {
        assertEquals(Vista.SIN_PERMISO, EstadoSuscripcion.vista(true, false, "SUCCEEDED", 0))
        assertEquals(Vista.PENDIENTE, EstadoSuscripcion.vista(true, true, "FAILED", 0))
        assertEquals(Vista.PENDIENTE, EstadoSuscripcion.vista(true, true, "CANCELLED", 0))
        assertEquals(Vista.ACTIVA, EstadoSuscripcion.vista(true, true, "SUCCEEDED", 90_000))
        assertEquals(Vista.PENDIENTE, EstadoSuscripcion.vista(false, true, "SUCCEEDED", 0))
        assertEquals(Vista.PENDIENTE, EstadoSuscripcion.vista(true, true, "RUNNING", 60_000))
        assertEquals(Vista.ACTIVA, EstadoSuscripcion.vista(true, true, "RUNNING", 59_999))
        assertEquals(Vista.CONFIRMANDO, EstadoSuscripcion.vista(false, true, "ENQUEUED", 30_000))
    }
}
