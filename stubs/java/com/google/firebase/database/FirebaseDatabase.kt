/*
 * Stand-in for the Firebase Realtime Database client: a client of the database at its URL, which
 * under the tests is the Realtime Database stand-in (the same tree the app's REST calls reach).
 * References read it through snapshots; value listeners get the value at their path at once and
 * again whenever a write through this client changes it, on the main looper as the SDK delivers
 * them. A run may fill the database from a JSON file named by the system property
 * stub.firebase.database.file.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class FirebaseDatabase private constructor(private val url: String) {
    // Each listener with its path and the value it was last handed.
    private val listeners = mutableListOf<Triple<List<String>, ValueEventListener, Array<Any?>>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    @Synchronized
    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        val last = arrayOf(read(path))
        listeners += Triple(path, listener, last)
        deliver(path, listener, last[0])
    }

    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        call(path, "PUT", json(value))
        for ((at, listener, last) in listeners) {
            val now = read(at)
            if (now != last[0]) {
                last[0] = now
                deliver(at, listener, now)
            }
        }
    }

    private fun deliver(path: List<String>, listener: ValueEventListener, value: Any?) {
        val snapshot = DataSnapshot(path.lastOrNull(), value)
        mainHandler.post { listener.onDataChange(snapshot) }
    }

    // The value at the path as the database keeps it; null when absent or unreachable.
    private fun read(path: List<String>): Any? = call(path, "GET", null)?.let { tree(JSONTokener(it).nextValue()) }

    private fun call(path: List<String>, method: String, body: String?): String? = runCatching {
        val connection = URL("$url/${path.joinToString("/")}.json").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        connection.inputStream.use { it.readBytes().decodeToString() }
    }.getOrNull()

    companion object {
        const val DATA_FILE_PROPERTY = "stub.firebase.database.file"
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url) {
            FirebaseDatabase(url.trimEnd('/')).apply {
                System.getProperty(DATA_FILE_PROPERTY)?.let { call(emptyList(), "PUT", File(it).readText()) }
            }
        }

        internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        internal fun valueAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { at, key -> (at as? Map<*, *>)?.get(key) }

        // A written value as JSON: maps become objects and lists arrays, as the database takes them.
        @Suppress("UNCHECKED_CAST")
        private fun json(value: Any?): String = when (value) {
            null -> "null"
            is Map<*, *> -> JSONObject(value as Map<Any?, Any?>).toString()
            is Collection<*> -> JSONArray(value).toString()
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }

        // Objects become maps and arrays become maps keyed "0", "1", ..., as the database keeps them.
        private fun tree(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> node(value.keys().asSequence().map { it to value.get(it) })
            is JSONArray -> node((0 until value.length()).asSequence().map { it.toString() to value.get(it) })
            is Map<*, *> -> node(value.entries.asSequence().map { it.key.toString() to it.value })
            is Collection<*> -> node(value.asSequence().mapIndexed { i, v -> i.toString() to v })
            else -> value
        }

        private fun node(entries: Sequence<Pair<String, Any?>>): Map<String, Any>? {
            val map = LinkedHashMap<String, Any>()
            for ((key, v) in entries) tree(v)?.let { map[key] = it }
            return map.ifEmpty { null }
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.addListener(path, it) }

    // The app itself writes over REST; this writes through this client, whose listeners see it.
    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        return Tasks.forResult(null)
    }
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun child(path: String): DataSnapshot {
        val at = FirebaseDatabase.segments(path)
        return DataSnapshot(at.lastOrNull() ?: key, FirebaseDatabase.valueAt(value, at))
    }

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k.toString(), v) }.orEmpty()

    // Kotlin's Long::class.java and Boolean::class.java are the primitive classes, hence the boxing;
    // a value of another type reads as null.
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(type: Class<T>): T? {
        val boxed = type.kotlin.javaObjectType
        return when {
            value is Number && boxed == java.lang.Long::class.java -> value.toLong() as T
            boxed.isInstance(value) -> value as T
            else -> null
        }
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

// Never raised here: the in-memory tree has no access rules that could cancel a listener.
class DatabaseError internal constructor(val message: String)
