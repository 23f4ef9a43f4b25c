/*
 * Stands in for the cast receiver service (cast-receiver.example) and the TVs paired with it, from
 * stubs/servers/data/cast-devices.json: GET /api/devices lists the TVs; POST
 * /api/devices/{id}/play {channelId, name, streamUrl, userEmail, isPremium, ...} makes that TV play
 * the channel; GET /api/devices/{id} shows the TV with what it plays (nowPlaying, the last request).
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object CastReceiverStandIn : HttpHandler {
    private val devices = JSONArray(File(StandInServers.dataDir, "cast-devices.json").readText())
    private val nowPlaying = ConcurrentHashMap<String, JSONObject>()

    private fun device(id: String): JSONObject? =
        (0 until devices.length()).map { devices.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

    override fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (parts.take(2) != listOf("api", "devices")) return exchange.respond(404, "not found")
        if (parts.size == 2) return exchange.json(devices)
        val found = device(parts[2]) ?: return exchange.respond(404, "no such TV")
        when {
            parts.size == 3 && exchange.requestMethod == "GET" ->
                exchange.json(JSONObject(found.toString()).put("nowPlaying", nowPlaying[parts[2]] ?: JSONObject.NULL))
            parts.size == 4 && parts[3] == "play" && exchange.requestMethod == "POST" -> {
                val request = runCatching { JSONObject(exchange.bodyText()) }.getOrNull()
                    ?: return exchange.respond(400, "body must be JSON")
                if (request.optString("channelId").isBlank()) return exchange.respond(400, "missing channelId")
                nowPlaying[parts[2]] = request
                exchange.json(JSONObject().put("status", "PLAYING"))
            }
            else -> exchange.respond(404, "not found")
        }
    }
}
