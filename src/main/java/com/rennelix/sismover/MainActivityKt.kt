/*
 * Shared constants: preference file and key names, a log tag, remote endpoints, and how many
 * earthquakes the list shows.
 */
package com.rennelix.sismover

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
