/*
 * Stands in for the stream and image hosts (cdn-edge.example): /vod/{name}/{file} serves the HLS
 * playlists, a DASH manifest and segments in stubs/servers/data/streams, /files/{name}
 * progressive files (with byte ranges) from stubs/servers/data/files, /images/{name} the images in
 * stubs/servers/data/images,
 * and /live/eds/{channel}/index.m3u8 a live playlist for each channel of channels.json whose window
 * moves on with the clock over the sample segments, given a CDN token from StreamZoneStandIn (query
 * token= or Authorization: Bearer); live segments need the token too. The token-protected live
 * streams sit under /live/eds/, a path to which the app's player sends the CDN token. The headers of the last
 * request for each path are kept, so a test can see what the player sent.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object StreamHostStandIn : HttpHandler {
    private const val SEGMENT_MS = 4000L
    private val sample = File(StandInServers.dataDir, "streams/sample")
    private val sampleSegments = sample.listFiles { f -> f.name.endsWith(".ts") }.orEmpty().sortedBy { it.name }

    /** Path to the headers (lower-case names) of the last request for it. */
    val lastRequestHeaders = ConcurrentHashMap<String, Map<String, String>>()

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        lastRequestHeaders[path] = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val parts = path.trim('/').split('/')
        when (parts.firstOrNull()) {
            "vod" -> serveFile(exchange, File(StandInServers.dataDir, "streams/" + parts.drop(1).joinToString("/")))
            "files" -> serveFile(exchange, File(StandInServers.dataDir, "files/" + parts.drop(1).joinToString("/")))
            "images" -> serveFile(exchange, File(StandInServers.dataDir, "images/" + parts.drop(1).joinToString("/")))
            "live" -> if (parts.getOrNull(1) == "eds") live(exchange, parts.drop(1)) else exchange.respond(404, "not found")
            else -> exchange.respond(404, "not found")
        }
    }

    private fun live(exchange: HttpExchange, parts: List<String>) {
        val channelId = parts.getOrNull(1)
        val known = (0 until StreamZoneStandIn.channels.length()).any { StreamZoneStandIn.channels.getJSONObject(it).getString("id") == channelId }
        if (!known || parts.size != 3) return exchange.respond(404, "no such channel")
        val token = exchange.query()["token"] ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty() || !StreamZoneStandIn.isValid(token)) return exchange.respond(403, "missing or expired CDN token")
        val tokenQuery = exchange.requestURI.rawQuery?.let { "?$it" }.orEmpty()
        val file = parts[2]
        if (file == "index.m3u8") {
            val sequence = System.currentTimeMillis() / SEGMENT_MS
            val playlist = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$sequence\n")
                for (n in sequence until sequence + 3) append("#EXTINF:4.0,\nseg$n.ts$tokenQuery\n")
            }
            return exchange.respond(200, playlist, "application/vnd.apple.mpegurl")
        }
        val n = Regex("seg(\\d+)\\.ts").matchEntire(file)?.groupValues?.get(1)?.toLong() ?: return exchange.respond(404, "not found")
        exchange.respond(200, sampleSegments[(n % sampleSegments.size).toInt()].readBytes(), "video/mp2t")
    }

    private fun serveFile(exchange: HttpExchange, file: File) {
        if (!file.isFile || ".." in file.path) return exchange.respond(404, "not found")
        val type = when (file.extension) {
            "m3u8" -> "application/vnd.apple.mpegurl"
            "mpd" -> "application/dash+xml"
            "ts" -> "video/mp2t"
            "mp4" -> "video/mp4"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        val bytes = file.readBytes()
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range").orEmpty())
        if (range == null) return exchange.respond(200, bytes, type)
        val start = range.groupValues[1].toInt()
        val end = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (start > end) {
            exchange.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return exchange.respond(416, "")
        }
        exchange.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        exchange.respond(206, bytes.copyOfRange(start, end + 1), type)
    }
}
