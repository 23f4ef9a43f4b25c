/*
 * Tries the given URL, then the fixed backup URLs, and returns the first non-empty parsed channel
 * list. If all fail, it returns an empty list.
 */
package com.example.data

import com.example.model.LiveChannel

internal suspend fun syncChannelsFromBackupApi(apiUrl: String): List<LiveChannel> {
    val urls = listOf(
        apiUrl,
        "https://backup-api.example/api/channels",
        "https://backup-api.example/api/channels",
    ).distinct()
    for (url in urls) {
        try {
            // A null body, an empty parse or an exception moves on to the next URL.
            val raw = MediaContentRepository.fetchUrlText(url, true) ?: continue
            val parsed = ChannelRepository.parseBackupChannelsApiPayload(raw)
            if (parsed.isNotEmpty()) return parsed
        } catch (_: Exception) {
        }
    }
    return emptyList()
}
