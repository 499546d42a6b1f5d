package com.rennelix.sismover

// Un sismo con su ubicación, profundidad y fuente.
data class Sismo(
    val magnitud: Double,
    val lugar: String,
    val profundidad: Double?,
    val fecha: Long,
    val fechaTexto: String,
    val superficial: Boolean,
    val id: String,
    val fuente: String,
    val lat: Double?,
    val lng: Double?,
    val loSenti: Long,
)
