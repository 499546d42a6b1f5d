package com.rennelix.sismover

import android.os.Looper
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PantallaPrincipalTest {
    @Before
    fun proceso() = Anfitrion.iniciarProceso()

    @Test
    fun abreConEstadoYContadores() {
        val ahora = System.currentTimeMillis()
        val db = FirebaseDatabase.getInstance("https://sv-database.example")
        db.getReference("stats").setValue(JSONObject().put("suscritos", 120).put("hoy", 7)
            .put("ultimoCiclo", ahora - 60_000).put("sgcOk", ahora - 60_000).put("usgsOk", ahora - 60_000))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SISMO VER vigilando", a.findViewById<TextView>(R.id.svEstadoTitulo).text.toString())
        assertEquals("120", a.findViewById<TextView>(R.id.statSuscritos).text.toString())
    }
}
