/*
 * Stands in for the app's YouTube proxy (tv-backend.example/api/v1/youtube/video?id={video id}):
 * answers in the YouTube Data API's form (items[0] with snippet, contentDetails, status and
 * statistics) for the videos of stubs/servers/data/youtube.json, and with no items for any other id.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object YouTubeProxyStandIn : HttpHandler {
    private val videos = JSONObject(File(StandInServers.dataDir, "youtube.json").readText())

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/api/v1/youtube/video") return exchange.respond(404, "not found")
        val id = exchange.query()["id"] ?: return exchange.respond(400, "missing id")
        val items = JSONArray()
        videos.optJSONObject(id)?.let { video ->
            items.put(JSONObject().put("id", id)
                .put("snippet", JSONObject().put("title", video.getString("title")).put("channelTitle", video.getString("channelTitle"))
                    .put("thumbnails", JSONObject().put("high", JSONObject().put("url", video.getString("thumbnailUrl")))))
                .put("contentDetails", JSONObject().put("duration", video.getString("duration")))
                .put("status", JSONObject().put("privacyStatus", video.getString("privacyStatus")).put("uploadStatus", "processed")
                    .put("embeddable", video.getBoolean("embeddable")))
                .put("statistics", JSONObject().put("viewCount", video.getLong("viewCount").toString())))
        }
        exchange.json(JSONObject().put("items", items))
    }
}
