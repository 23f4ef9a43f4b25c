/*
 * Request headers for the channel API and the protected stream hosts, and the channels the
 * StreamZone backend listed last, which the health guardian uses as one more source of URLs.
 */
package com.example.data

import com.example.model.LiveChannel
import java.net.URI

object NeliTvRepository {

    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    /** The key is sent only once the build's placeholder has been replaced by a real key. */
    fun buildApiHeaders(): Map<String, String> = buildMap {
        put("Accept", "application/json")
        put("User-Agent", USER_AGENT)
        val apiKey = com.example.BuildConfig.NELITV_API_KEY.trim()
        if (apiKey.isNotEmpty() && !apiKey.startsWith("YOUR_", ignoreCase = true)) put("X-Neli-Api-Key", apiKey)
    }

    /** Stream hosts check that requests come from their own site, so Origin and Referer name it. */
    fun buildStreamPlayerHeaders(rawUrl: String): Map<String, String> {
        val uri = runCatching { URI(rawUrl.trim()) }.getOrNull()
        val origin = if (uri?.scheme != null && uri.host != null) "${uri.scheme}://${uri.host}" else ""
        return buildMap {
            put("User-Agent", USER_AGENT)
            put("Accept", "*/*")
            if (origin.isNotEmpty()) {
                put("Origin", origin)
                put("Referer", "$origin/")
            }
        }
    }

    /** The backend's entry for [channel], by id, provider id or name. */
    fun findCachedChannel(channel: LiveChannel): LiveChannel? {
        val cached = StreamZoneBackendClient._snapshot.value.channels
        val key = StreamZoneBackendClient.normalizeKey(channel.name)
        return cached.firstOrNull { it.id == channel.id }
            ?: cached.firstOrNull { channel.providerChannelId.isNotBlank() && it.providerChannelId == channel.providerChannelId }
            ?: cached.firstOrNull { key.isNotEmpty() && StreamZoneBackendClient.normalizeKey(it.name) == key }
    }
}
