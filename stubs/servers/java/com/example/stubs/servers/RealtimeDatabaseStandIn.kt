/*
 * Stands in for the Realtime Database REST API (sample-project-rtdb.example/{path}.json): one JSON
 * tree, seeded from stubs/servers/data/rtdb.json; GET gives the value at the path (null when
 * absent), PUT sets it, PATCH merges the children it is sent, POST adds a child under a new key
 * ({"name": key}) and DELETE removes it.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener

object RealtimeDatabaseStandIn : HttpHandler {
    private val root = JSONObject(File(StandInServers.dataDir, "rtdb.json").readText())
    private var pushCount = 0

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (!path.endsWith(".json")) return exchange.respond(404, "not found")
        val keys = path.removeSuffix(".json").split('/').filter { it.isNotEmpty() }
        when (exchange.requestMethod) {
            "GET" -> exchange.json(valueAt(keys) ?: "null")
            "PUT" -> {
                val value = JSONTokener(exchange.bodyText()).nextValue()
                if (keys.isEmpty()) (value as? JSONObject)?.let { v -> root.keySet().toList().forEach { root.remove(it) }; v.keySet().forEach { root.put(it, v.get(it)) } }
                else set(keys, value)
                exchange.json(value)
            }
            "PATCH" -> {
                val changes = JSONObject(exchange.bodyText())
                for (key in changes.keys()) set(keys + key, changes.get(key))
                exchange.json(changes)
            }
            "POST" -> {
                val key = "-N" + System.currentTimeMillis().toString(36) + (pushCount++).toString().padStart(4, '0')
                set(keys + key, JSONTokener(exchange.bodyText()).nextValue())
                exchange.json(JSONObject().put("name", key))
            }
            "DELETE" -> {
                if (keys.isEmpty()) root.keySet().toList().forEach { root.remove(it) } else set(keys, JSONObject.NULL)
                exchange.json("null")
            }
            else -> exchange.respond(405, "method not allowed")
        }
    }

    private fun valueAt(keys: List<String>): Any? =
        keys.fold(root as Any?) { node, key -> (node as? JSONObject)?.opt(key) }

    /** Sets the value at the path, making the parents; a null removes it (and the parents it leaves empty). */
    private fun set(keys: List<String>, value: Any) {
        var node = root
        val parents = mutableListOf(root)
        for (key in keys.dropLast(1)) {
            node = node.optJSONObject(key) ?: JSONObject().also { node.put(key, it) }
            parents.add(node)
        }
        if (value == JSONObject.NULL) {
            node.remove(keys.last())
            for (i in parents.indices.reversed().drop(1)) if (parents[i + 1].length() == 0) parents[i].remove(keys[i])
        } else {
            node.put(keys.last(), value)
        }
    }
}
