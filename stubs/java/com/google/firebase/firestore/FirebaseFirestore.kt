/*
 * Stand-in for the Cloud Firestore client: documents kept in memory by "collection/id". A read
 * gets the document as it is at that moment, a merge-set merges its fields into it (nested maps
 * field by field), a delete removes it. Every call answers with a completed Task, whose listeners
 * run on the main looper.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    @Synchronized
    internal fun read(path: String): Map<String, Any?>? = documents[path]

    @Synchronized
    internal fun merge(path: String, data: Map<*, *>) {
        documents[path] = merged(documents[path].orEmpty(), data)
    }

    @Synchronized
    internal fun delete(path: String) {
        documents.remove(path)
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        // Builds new maps rather than changing stored ones, so snapshots already handed out keep
        // their values.
        private fun merged(old: Map<String, Any?>, data: Map<*, *>): Map<String, Any?> {
            val out = LinkedHashMap(old)
            for ((k, v) in data) {
                val key = k.toString()
                out[key] = if (v is Map<*, *>) merged((out[key] as? Map<*, *>)?.mapKeys { it.key.toString() }.orEmpty(), v) else v
            }
            return out
        }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String): DocumentReference = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(db.read(path)))

    // The app always passes SetOptions.merge(), the only option this stand-in has.
    fun set(data: Any, options: SetOptions): Task<Void> {
        db.merge(path, data as Map<*, *>)
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        db.delete(path)
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}
