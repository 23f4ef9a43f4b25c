/*
 * Stands in for the app's own web backends: app-backend.example (the app config
 * /api/app-config.json and /app-config.json from stubs/servers/data/app-config.json, the catalogue
 * /api/catalog.json, the channel list /api/channels, the update package /downloads/Nelitv.apk from
 * stubs/servers/data/downloads) and the deep-link backend media.example (one
 * catalogue item by content, watch or share id at /api/item/{t}, /api/v2/resource/item/{t},
 * /api/catalog/item/{t}; catalogue pages at /api/android/catalog, /api/catalog and
 * /api/v1/android/catalog with page and limit), from stubs/servers/data/web-catalogue.json.
 * Also stands in for backup-api.example (/api/channels).
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object WebBackendStandIn : HttpHandler {
    private val items = JSONArray(File(StandInServers.dataDir, "web-catalogue.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val itemPaths = listOf("/api/item/", "/api/v2/resource/item/", "/api/catalog/item/")

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val itemPath = itemPaths.firstOrNull { path.startsWith(it) }
        when {
            path == "/api/app-config.json" || path == "/app-config.json" ->
                exchange.respond(200, File(StandInServers.dataDir, "app-config.json").readText(), "application/json; charset=utf-8")
            path == "/api/channels" -> exchange.json(JSONObject().put("channels", StreamZoneStandIn.channels))
            path == "/downloads/Nelitv.apk" ->
                exchange.respond(200, File(StandInServers.dataDir, "downloads/Nelitv.apk").readBytes(), "application/vnd.android.package-archive")
            itemPath != null -> {
                val token = URLDecoder.decode(path.removePrefix(itemPath), "UTF-8")
                val item = items.firstOrNull { i -> listOf("contentId", "watchId", "shareId").any { i.optString(it) == token } }
                if (item == null) exchange.json(JSONObject().put("error", "not_found"), 404) else exchange.json(JSONObject().put("item", item))
            }
            path in setOf("/api/android/catalog", "/api/catalog", "/api/v1/android/catalog", "/api/catalog.json") -> {
                val q = exchange.query()
                val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 40
                exchange.json(JSONObject().put("page", page).put("limit", limit).put("total", items.size)
                    .put("items", JSONArray(items.drop((page - 1) * limit).take(limit))))
            }
            else -> exchange.respond(404, "not found")
        }
    }
}
