/*
 * Stands in for the Cloud Firestore REST API
 * (firestore.googleapis.com/v1/projects/{project}/databases/(default)/documents/{collection}): lists
 * a collection of stubs/servers/data/firestore.json (collection -> document id -> fields) in order of
 * document id, pageSize documents from pageToken, each field typed as Firestore sends it
 * (stringValue, integerValue, doubleValue, booleanValue); a collection it lacks lists nothing.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object FirestoreStandIn : HttpHandler {
    private val collections = JSONObject(File(StandInServers.dataDir, "firestore.json").readText())
    private val listing = Regex("/v1/(projects/[^/]+/databases/\\(default\\)/documents)/([^/]+)")

    override fun handle(exchange: HttpExchange) {
        val match = listing.matchEntire(exchange.requestURI.path) ?: return exchange.respond(404, "not found")
        val (documentsPath, collection) = match.destructured
        val documents = collections.optJSONObject(collection) ?: JSONObject()
        val ids = documents.keySet().sorted()
        val from = exchange.query()["pageToken"]?.toIntOrNull() ?: 0
        val size = exchange.query()["pageSize"]?.toIntOrNull() ?: 20
        val page = ids.drop(from).take(size)
        val answer = JSONObject()
        if (page.isNotEmpty()) answer.put("documents", JSONArray(page.map { id ->
            JSONObject().put("name", "$documentsPath/$collection/$id").put("fields", typed(documents.getJSONObject(id)))
        }))
        if (from + size < ids.size) answer.put("nextPageToken", (from + size).toString())
        exchange.json(answer)
    }

    private fun typed(fields: JSONObject) = JSONObject().also { out ->
        for (key in fields.keys()) out.put(key, when (val value = fields.get(key)) {
            is Boolean -> JSONObject().put("booleanValue", value)
            is Int, is Long -> JSONObject().put("integerValue", value.toString())
            is Number -> JSONObject().put("doubleValue", value)
            else -> JSONObject().put("stringValue", value.toString())
        })
    }
}
