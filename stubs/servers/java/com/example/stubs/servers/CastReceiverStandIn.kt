/*
 * Stands in for the cast receiver service (cast-receiver.example) and the TVs paired with it, from
 * stubs/servers/data/cast-devices.json: GET /api/devices lists the TVs; POST
 * /api/devices/{id}/play {channelId, name, streamUrl, userEmail, isPremium, ...} makes that TV play
 * the channel; POST /api/devices/{id}/seek {offsetMs} moves its playback (nowPlaying.positionOffsetMs
 * adds them up); GET /api/devices/{id} shows the TV with what it plays (nowPlaying, the last request).
 * Scan-to-cast: POST /api/sessions {deviceId} is the TV opening a pairing session (the id its QR
 * shows); POST /api/sessions/{id}/pair pairs a phone with it; POST /api/sessions/{id}/play makes the
 * paired TV play the channel, as /play above. Each answers {status} in the receiver's status keys.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object CastReceiverStandIn : HttpHandler {
    private val devices = JSONArray(File(StandInServers.dataDir, "cast-devices.json").readText())
    private val nowPlaying = ConcurrentHashMap<String, JSONObject>()
    // Session id to the TV that opened it; paired holds the sessions a phone has joined.
    private val sessions = ConcurrentHashMap<String, String>()
    private val paired = ConcurrentHashMap.newKeySet<String>()

    private fun device(id: String): JSONObject? =
        (0 until devices.length()).map { devices.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

    override fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (parts.take(2) == listOf("api", "sessions") && exchange.requestMethod == "POST") return session(exchange, parts)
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
            parts.size == 4 && parts[3] == "seek" && exchange.requestMethod == "POST" -> {
                val playing = nowPlaying[parts[2]] ?: return exchange.respond(409, "nothing playing")
                val offsetMs = runCatching { JSONObject(exchange.bodyText()).getLong("offsetMs") }.getOrNull()
                    ?: return exchange.respond(400, "missing offsetMs")
                playing.put("positionOffsetMs", playing.optLong("positionOffsetMs") + offsetMs)
                exchange.json(JSONObject().put("status", "PLAYING"))
            }
            else -> exchange.respond(404, "not found")
        }
    }

    private fun session(exchange: HttpExchange, parts: List<String>) {
        val request = runCatching { JSONObject(exchange.bodyText()) }.getOrNull() ?: JSONObject()
        if (parts.size == 2) {
            val tv = device(request.optString("deviceId")) ?: return exchange.respond(404, "no such TV")
            val id = UUID.randomUUID().toString().take(8)
            sessions[id] = tv.getString("id")
            return exchange.json(JSONObject().put("sessionId", id).put("status", "WAITING_FOR_RECEIVER"))
        }
        val deviceId = sessions[parts[2]] ?: return exchange.json(JSONObject().put("status", "EXPIRED"))
        when {
            parts.size == 4 && parts[3] == "pair" -> {
                paired += parts[2]
                exchange.json(JSONObject().put("status", "CONNECTED").put("deviceId", deviceId))
            }
            parts.size == 4 && parts[3] == "play" -> {
                if (parts[2] !in paired) return exchange.json(JSONObject().put("status", "WAITING_FOR_RECEIVER"))
                if (request.optString("channelId").isBlank()) return exchange.respond(400, "missing channelId")
                nowPlaying[deviceId] = request
                exchange.json(JSONObject().put("status", "CONNECTED"))
            }
            else -> exchange.respond(404, "not found")
        }
    }
}
