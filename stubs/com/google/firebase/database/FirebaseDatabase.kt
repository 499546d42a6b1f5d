/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database),
 * which no registry here serves: only the members the app calls. Each database URL gets an
 * in-memory JSON tree, loaded from the JSON file that the system property "basedatos" names (empty
 * when it names none); ".info/connected" turns true once that data is loaded. A listener gets the
 * current value on the main thread when it attaches and after every change under or above its
 * path; setValue changes the tree and returns a completed Task.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class FirebaseDatabase private constructor() {
    private val raiz = mutableMapOf<String, Any>()
    private val escuchas = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, partes(path))

    @Synchronized
    internal fun leer(ruta: List<String>): Any? = bajar(raiz, ruta)

    internal fun escribir(ruta: List<String>, valor: Any?) {
        synchronized(this) {
            var nodo = raiz
            for (clave in ruta.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                nodo = nodo.getOrPut(clave) { mutableMapOf<String, Any>() } as? MutableMap<String, Any>
                    ?: mutableMapOf<String, Any>().also { nodo[clave] = it }
            }
            val arbol = aArbol(valor)
            when {
                ruta.isEmpty() -> { raiz.clear(); (arbol as? Map<*, *>)?.forEach { (k, v) -> raiz[k.toString()] = v!! } }
                arbol == null -> nodo.remove(ruta.last())
                else -> nodo[ruta.last()] = arbol
            }
        }
        val afectados = synchronized(this) {
            escuchas.filter { (r, _) -> r.take(ruta.size) == ruta || ruta.take(r.size) == r }
        }
        afectados.forEach { (r, l) -> avisar(r, l) }
    }

    internal fun escuchar(ruta: List<String>, l: ValueEventListener) {
        synchronized(this) { escuchas.add(ruta to l) }
        avisar(ruta, l)
    }

    @Synchronized
    internal fun dejar(l: ValueEventListener) {
        escuchas.removeAll { it.second === l }
    }

    private fun avisar(ruta: List<String>, l: ValueEventListener) {
        Handler(Looper.getMainLooper()).post {
            val sigue = synchronized(this) { escuchas.any { it.first == ruta && it.second === l } }
            if (sigue) l.onDataChange(DataSnapshot(ruta.lastOrNull(), leer(ruta)))
        }
    }

    companion object {
        private val instancias = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instancias.getOrPut(url) {
            FirebaseDatabase().apply {
                val archivo = System.getProperty("basedatos").orEmpty()
                if (archivo.isNotBlank()) escribir(emptyList(), JSONObject(File(archivo).readText()))
                escribir(listOf(".info", "connected"), true)
            }
        }

        internal fun partes(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** The node at [ruta] under [nodo], or null. */
        internal fun bajar(nodo: Any?, ruta: List<String>): Any? =
            ruta.fold(nodo) { n, clave -> (n as? Map<*, *>)?.get(clave) }

        /** JSON objects and maps become maps, arrays and lists become maps keyed "0", "1", … */
        internal fun aArbol(v: Any?): Any? = when (v) {
            null, JSONObject.NULL -> null
            is JSONObject -> v.keys().asSequence().mapNotNull { k -> aArbol(v.get(k))?.let { k to it } }
                .toMap(mutableMapOf())
            is JSONArray -> aArbol((0 until v.length()).map { v.get(it) })
            is Map<*, *> -> v.entries.mapNotNull { (k, x) -> aArbol(x)?.let { k.toString() to it } }
                .toMap(mutableMapOf())
            is List<*> -> v.withIndex().mapNotNull { (i, x) -> aArbol(x)?.let { i.toString() to it } }
                .toMap(mutableMapOf())
            else -> v
        }
    }
}

class DatabaseReference internal constructor(
    private val db: FirebaseDatabase,
    private val ruta: List<String>,
) {
    fun child(path: String) = DatabaseReference(db, ruta + FirebaseDatabase.partes(path))

    fun setValue(value: Any?): Task<Void> {
        db.escribir(ruta, value)
        return Tasks.forResult(null)
    }

    fun addValueEventListener(l: ValueEventListener): ValueEventListener {
        db.escuchar(ruta, l)
        return l
    }

    fun removeEventListener(l: ValueEventListener) = db.dejar(l)
}

class DataSnapshot internal constructor(val key: String?, private val valor: Any?) {
    /** Children in key order, as the real client gives them. */
    val children: Iterable<DataSnapshot>
        get() = (valor as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
            ?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val ruta = FirebaseDatabase.partes(path)
        return DataSnapshot(ruta.lastOrNull() ?: key, FirebaseDatabase.bajar(valor, ruta))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(tipo: Class<T>): T? {
        val v = valor ?: return null
        val objeto = tipo.kotlin.javaObjectType
        return when (objeto) {
            java.lang.Long::class.java -> (v as? Number)?.toLong()
            java.lang.Double::class.java -> (v as? Number)?.toDouble()
            java.lang.Integer::class.java -> (v as? Number)?.toInt()
            else -> v.takeIf { objeto.isInstance(it) }
        } as T?
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)
