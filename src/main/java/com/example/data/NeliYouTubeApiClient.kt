/*
 * Looks up YouTube video metadata through a backend proxy over HTTP and keeps each parsed result
 * in memory, keyed by video id, for ten minutes. fetchVideoDetails reduces its input to an
 * 11-character id and can first require that id to appear in the in-app media catalog or live
 * channels via isExistingInAppYoutubeVideoId. It then returns a fresh cache entry, or calls
 * executeProxyGetJson and parseProxyVideoResponse and caches the result. Network, HTTP and parse
 * failures come back as null rather than exceptions, and are never cached.
 */
package com.example.data

import com.example.player.NeliEmbedPlayerHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object NeliYouTubeApiClient {
    const val BACKEND_PROXY_VIDEO_ENDPOINT = "https://tv-backend.example/api/v1/youtube/video"
    /**
     * 10 * 60 * 1000 = 600000 ms, so an entry is refetched once it is ten minutes old.
     */
    private const val CACHE_TTL_MS = 10 * 60 * 1000L
    /**
     * Matches exactly 11 characters drawn from letters, digits, underscore and hyphen; the anchors
     * reject partial matches, so "abc" or a full URL fails.
     */
    private val YOUTUBE_ID_REGEX = Regex("^[A-Za-z0-9_-]{11}$")
    /**
     * Built on first use and then shared by every request; a connect waits up to 8 s and a read up
     * to 10 s.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Keyed by the trimmed video id; ConcurrentHashMap lets concurrent fetches read and write
     * entries without extra locking.
     */
    private val videoCache = ConcurrentHashMap<String, CacheEntry<YouTubeVideoMetadata>>()

    private data class CacheEntry<T>(
        val value: T,
        val cachedAtMs: Long
    ) {
        // The comparison is strict: an entry cached at 0 is still fresh at 599999 and stale at
        // 600000.
        fun isFresh(nowMs: Long = System.currentTimeMillis()): Boolean = (nowMs - cachedAtMs) < CACHE_TTL_MS
    }

    /**
     * Reads the current value of both repositories on each call, so the answer reflects whatever
     * has loaded at that moment; a malformed id is rejected before either list is scanned.
     */
    fun isExistingInAppYoutubeVideoId(videoId: String): Boolean {
        val normalizedVideoId = videoId.trim()
        if (!YOUTUBE_ID_REGEX.matches(normalizedVideoId)) return false

        // An item matches if its stored id equals the target or if any of its three URLs yields
        // that id; any stops at the first hit.
        val catalogHasVideo = MediaContentRepository.mediaCatalog.value.any { item ->
            item.youtubeVideoId.trim() == normalizedVideoId ||
                item.youtubeUrl.containsYoutubeVideoId(normalizedVideoId) ||
                item.streamUrl.containsYoutubeVideoId(normalizedVideoId) ||
                item.playbackUrl.containsYoutubeVideoId(normalizedVideoId)
        }
        if (catalogHasVideo) return true

        // Channels are matched only through their URLs, since no stored id is compared here.
        return ChannelRepository.liveChannelsFlow.value.any { channel ->
            channel.streamUrl.containsYoutubeVideoId(normalizedVideoId) ||
                channel.embedUrl.containsYoutubeVideoId(normalizedVideoId) ||
                channel.backupStreamUrl.containsYoutubeVideoId(normalizedVideoId)
        }
    }

    /**
     * The comparison is case-sensitive, because ids that differ only in case are distinct; null or
     * blank strings never match.
     */
    private fun String?.containsYoutubeVideoId(targetVideoId: String): Boolean {
        if (isNullOrBlank()) return false
        return NeliEmbedPlayerHelper.extractYoutubeVideoId(this).equals(targetVideoId, ignoreCase = false)
    }

    suspend fun fetchVideoDetails(
        rawVideoIdOrUrl: String,
        requireCatalogMatch: Boolean = false
    ): YouTubeVideoMetadata? = withContext(Dispatchers.IO) {
        // Trimming after extraction keeps surrounding whitespace from failing the regex.
        val videoId = NeliEmbedPlayerHelper.extractYoutubeVideoId(rawVideoIdOrUrl).trim()
        if (!YOUTUBE_ID_REGEX.matches(videoId)) return@withContext null
        // The catalog check runs before the cache lookup, so with requireCatalogMatch set a cached
        // entry is not returned for an id that is absent from the catalog.
        if (requireCatalogMatch && !isExistingInAppYoutubeVideoId(videoId)) return@withContext null

        val cached = videoCache[videoId]
        // Stale entries are not removed here; they are only overwritten after a successful
        // refetch, and a failed refetch returns null.
        if (cached?.isFresh() == true) return@withContext cached.value

        // addQueryParameter percent-encodes the value before the id is sent as the "id" parameter.
        val requestUrl = BACKEND_PROXY_VIDEO_ENDPOINT.toHttpUrl()
            .newBuilder()
            .addQueryParameter("id", videoId)
            .build()
            .toString()

        val responseJson = executeProxyGetJson(requestUrl) ?: return@withContext null
        val metadata = parseProxyVideoResponse(videoId, responseJson) ?: return@withContext null
        // Only successful parses are stored, so a failed lookup is retried on the next call.
        videoCache[videoId] = CacheEntry(value = metadata, cachedAtMs = System.currentTimeMillis())
        return@withContext metadata
    }

    /**
     * Returns null for any thrown exception (bad URL, timeout, IO error, JSON syntax error), a
     * non-2xx status, an empty body, or a body that does not start with "{", such as a JSON array.
     */
    private fun executeProxyGetJson(url: String): JSONObject? {
        return runCatching {
            val requestBuilder = Request.Builder()
                .url(url)
                .get()

            // header() replaces any earlier value with the same name.
            NeliTvRepository.buildApiHeaders().forEach { (key, value) ->
                requestBuilder.header(key, value)
            }

            // use closes the response and releases the connection even on the null paths.
            httpClient.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val payload = response.body?.string().orEmpty().trim()
                if (payload.isBlank() || !payload.startsWith("{")) return@use null
                JSONObject(payload)
            }
        }.getOrNull()
    }

    // Accepts either a YouTube Data API style response ("items") or the proxy's flat object.
    internal fun parseProxyVideoResponse(videoId: String, root: JSONObject): YouTubeVideoMetadata? {
        // Both returns inside let exit the whole function. An empty array gives a placeholder
        // marked unavailable and not embeddable, and a non-object first element gives null. With
        // no "items" key, playlistItem stays null and parsing falls through to the flat shape.
        val playlistItem = root.optJSONArray("items")?.let { arr ->
            if (arr.length() == 0) {
                return YouTubeVideoMetadata(
                    videoId = videoId,
                    title = "",
                    channelTitle = "",
                    thumbnailUrl = NeliEmbedPlayerHelper.buildYoutubeThumbnailUrl(videoId),
                    isEmbeddable = false,
                    isAvailable = false
                )
            }
            arr.optJSONObject(0) ?: return null
        }

        if (playlistItem != null) {
            val snippet = playlistItem.optJSONObject("snippet")
            val contentDetails = playlistItem.optJSONObject("contentDetails")
            val status = playlistItem.optJSONObject("status")
            val statistics = playlistItem.optJSONObject("statistics")

            // With no status block, the defaults public, processed and embeddable make the item
            // count as available.
            val privacyStatus = status?.optString("privacyStatus", "public").orEmpty().lowercase()
            val uploadStatus = status?.optString("uploadStatus", "processed").orEmpty().lowercase()
            val isEmbeddable = status?.optBoolean("embeddable", true) ?: true
            // For example, privacy "unlisted" with upload "uploaded" is available, while privacy
            // "private" or upload "rejected" is not.
            val isAvailable = privacyStatus != "private" &&
                uploadStatus != "rejected" &&
                uploadStatus != "deleted" &&
                uploadStatus != "failed"

            val id = playlistItem.optString("id", videoId).trim().ifBlank { videoId }
            val title = snippet?.optString("title", "")?.trim().orEmpty()
            val channel = snippet?.optString("channelTitle", "")?.trim().orEmpty()
            val thumbnail = extractBestThumbnail(snippet).ifBlank {
                NeliEmbedPlayerHelper.buildYoutubeThumbnailUrl(id)
            }
            val duration = formatIso8601Duration(contentDetails?.optString("duration", "").orEmpty())
            // A viewCount that is not numeric becomes 0.
            val viewCount = statistics?.optString("viewCount", "0")?.toLongOrNull() ?: 0L

            return YouTubeVideoMetadata(
                videoId = id,
                title = title,
                channelTitle = channel,
                thumbnailUrl = thumbnail,
                durationLabel = duration,
                viewCount = viewCount,
                isEmbeddable = isEmbeddable,
                isAvailable = isAvailable,
                embedUrl = "https://tv-embed.example/embed-video/$id"
            )
        }

        // A nested "data" object is preferred, then "video"; otherwise root itself is read as the
        // details.
        val details = root.optJSONObject("data")
            ?: root.optJSONObject("video")
            ?: root
        // "videoId" wins over "id", which wins over the requested id; the result must still pass
        // the regex or the function returns null.
        val resolvedId = details.optString("videoId", details.optString("id", videoId)).trim().ifBlank { videoId }
        if (!YOUTUBE_ID_REGEX.matches(resolvedId)) return null

        // Tries "isAvailable", then "available", then "ok", and is true when none of them is
        // present.
        val isAvailable = details.optBoolean(
            "isAvailable",
            details.optBoolean("available", details.optBoolean("ok", true))
        )
        val isEmbeddable = details.optBoolean("isEmbeddable", details.optBoolean("embeddable", true))
        // A ready-made label wins; otherwise the ISO duration is converted, so "PT4M13S" becomes
        // "4m".
        val durationLabel = details.optString("durationLabel", "").trim().ifBlank {
            formatIso8601Duration(details.optString("duration", "").trim())
        }

        return YouTubeVideoMetadata(
            videoId = resolvedId,
            title = details.optString("title", "").trim(),
            channelTitle = details.optString("channelTitle", details.optString("channel", "")).trim(),
            thumbnailUrl = details.optString("thumbnailUrl", details.optString("thumbnail", "")).trim()
                .ifBlank { NeliEmbedPlayerHelper.buildYoutubeThumbnailUrl(resolvedId) },
            durationLabel = durationLabel,
            viewCount = details.optLong("viewCount", 0L),
            isEmbeddable = isEmbeddable,
            isAvailable = isAvailable,
            embedUrl = details.optString("embedUrl", "")
                .trim()
                .ifBlank { "https://tv-embed.example/embed-video/$resolvedId" }
        )
    }

    /**
     * Tries sizes from largest to smallest and returns the first non-blank url, or "" when there
     * is none, which callers replace with a built thumbnail URL.
     */
    private fun extractBestThumbnail(snippet: JSONObject?): String {
        if (snippet == null) return ""
        val thumbnails = snippet.optJSONObject("thumbnails") ?: return ""
        val priority = listOf("maxres", "standard", "high", "medium", "default")
        for (key in priority) {
            val item = thumbnails.optJSONObject(key) ?: continue
            val url = item.optString("url", "").trim()
            if (url.isNotBlank()) return url
        }
        return ""
    }

    /**
     * Only the time part after "PT" is accepted, so a form with days such as "P1DT2H" gives "".
     * Smaller units are dropped: "PT1H2M3S" gives "1h 2m", "PT1H0M5S" gives "1h", "PT45S" gives
     * "45s" and "PT0S" gives "".
     */
    internal fun formatIso8601Duration(iso: String): String {
        if (iso.isBlank()) return ""

        val regex = "PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?".toRegex()
        val match = regex.matchEntire(iso.trim()) ?: return ""
        // Unmatched optional groups yield "" in groupValues, so toIntOrNull falls back to 0.
        val hours = match.groupValues[1].toIntOrNull() ?: 0
        val minutes = match.groupValues[2].toIntOrNull() ?: 0
        val seconds = match.groupValues[3].toIntOrNull() ?: 0

        return when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
            hours > 0 -> "${hours}h"
            minutes > 0 -> "${minutes}m"
            seconds > 0 -> "${seconds}s"
            else -> ""
        }
    }
}
