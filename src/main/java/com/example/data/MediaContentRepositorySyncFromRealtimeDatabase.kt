/*
 * Builds a Realtime Database JSON URL, downloads it with fetchUrlText and parses object payloads
 * through parseFirebaseJsonPayload.
 */
package com.example.data

internal suspend fun MediaContentRepository.syncFromRealtimeDatabase(
    cleanUrl: String,
    apiKey: String
): Result<Int> {
    return try {
        val authParam = if (apiKey.isNotBlank()) "?auth=$apiKey" else ""
        // For base "db" with key "k" this gives "db/.json?auth=k"; a URL already ending ".json"
        // only gains the auth suffix.
        val url = if (cleanUrl.endsWith(".json")) cleanUrl + authParam else "$cleanUrl/.json$authParam"

        val jsonStr = fetchUrlText(url)

        // A blank or non-object body counts as success with zero items.
        if (!jsonStr.isNullOrBlank() && jsonStr.trim().startsWith("{")) {
            val count = parseFirebaseJsonPayload(jsonStr)
            Result.success(count)
        } else {
            Result.success(0)
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
