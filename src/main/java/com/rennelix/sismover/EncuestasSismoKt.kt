/*
 * Shared constants for the optional surveys: the city choices, where the first entry is the
 * fallback selection, and the links that the dialogs open.
 */
@file:JvmName("EncuestasSismoKt")

package com.rennelix.sismover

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
