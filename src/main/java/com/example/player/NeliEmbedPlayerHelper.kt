/*
 * YouTube helpers for embedded channels: the 11-character video id found in a watch, youtu.be,
 * embed or shorts link (or the trimmed input when it is no such link), the embed page the web
 * player loads, and the video's thumbnail address.
 */
package com.example.player

import android.net.Uri

object NeliEmbedPlayerHelper {
    private val idPattern = Regex("^[A-Za-z0-9_-]{11}$")

    fun extractYoutubeVideoId(raw: String): String {
        val trimmed = raw.trim()
        if (idPattern.matches(trimmed)) return trimmed
        val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return trimmed
        val host = uri.host.orEmpty().lowercase()
        val segments = uri.pathSegments.orEmpty()
        val candidate = when {
            host.endsWith("youtu.be") -> segments.firstOrNull()
            !host.contains("youtube") -> null
            segments.firstOrNull() in setOf("embed", "shorts", "live", "v") -> segments.getOrNull(1)
            else -> runCatching { uri.getQueryParameter("v") }.getOrNull()
        }
        return candidate?.takeIf { idPattern.matches(it) } ?: trimmed
    }

    fun buildYoutubeThumbnailUrl(videoId: String): String = "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"

    /** The page an embedded channel plays in: a YouTube embed for YouTube links, else its own URL. */
    fun buildEmbedPlayerUrl(rawEmbedUrl: String): String {
        val id = extractYoutubeVideoId(rawEmbedUrl)
        val isYoutube = rawEmbedUrl.contains("youtu", ignoreCase = true) && idPattern.matches(id)
        return if (isYoutube) "https://www.youtube.com/embed/$id?autoplay=1&playsinline=1" else rawEmbedUrl.trim()
    }
}
