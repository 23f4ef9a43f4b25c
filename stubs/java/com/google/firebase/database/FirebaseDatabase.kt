/*
 * Stand-in for the Firebase Realtime Database client: one tree of values in memory per database
 * URL. References read it through snapshots, value listeners get the value at their path at once
 * and again whenever a write changes it, on the main looper as the SDK delivers them. A run may
 * fill the tree from a JSON file named by the system property stub.firebase.database.file.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    @Synchronized
    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        listeners += path to listener
        deliver(path, listener)
    }

    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        val before = root
        root = put(root, path, 0, tree(value))
        for ((at, listener) in listeners) {
            if (valueAt(before, at) != valueAt(root, at)) deliver(at, listener)
        }
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        // The tree is never changed in place, so the snapshot keeps the value of this moment.
        val snapshot = DataSnapshot(path.lastOrNull(), valueAt(root, path))
        mainHandler.post { listener.onDataChange(snapshot) }
    }

    companion object {
        const val DATA_FILE_PROPERTY = "stub.firebase.database.file"
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url) {
            FirebaseDatabase().apply {
                System.getProperty(DATA_FILE_PROPERTY)?.let { root = tree(JSONTokener(File(it).readText()).nextValue()) }
            }
        }

        internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        internal fun valueAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { at, key -> (at as? Map<*, *>)?.get(key) }

        // Copies the maps along the path, so snapshots already handed out keep their values; a
        // map left empty disappears, as an empty node does in the database.
        private fun put(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
            if (index == path.size) return value
            val copy = LinkedHashMap<String, Any?>()
            (node as? Map<*, *>)?.forEach { (k, v) -> copy[k.toString()] = v }
            val child = put(copy[path[index]], path, index + 1, value)
            if (child == null) copy.remove(path[index]) else copy[path[index]] = child
            return copy.ifEmpty { null }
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

    // The app itself writes over REST; this is how a value changes in the stand-in's tree.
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
