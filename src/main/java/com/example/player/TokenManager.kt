/*
 * The CDN token as the player sends it: a copy of ChannelRepository's token, taken each time the
 * repository gets a new one, turned into request headers for token-protected stream hosts. The
 * headers are built on ExoPlayer's loader threads, so the copy is volatile.
 */
package com.example.player

import com.example.data.ChannelRepository

object TokenManager {

    @Volatile
    private var token: String = ""

    fun syncStateFromRepository() {
        token = ChannelRepository.cdnAuthorizationToken
    }

    /** The data source calls this only for protected hosts; no token gives no headers. */
    fun buildExoPlayerHeaders(rawUrl: String): Map<String, String> {
        val current = token
        if (current.isBlank()) return emptyMap()
        return mapOf("Authorization" to "Bearer $current")
    }
}
