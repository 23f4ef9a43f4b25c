/*
 * Sends the assistant payload, built from the query, input mode and snapshot, as a JSON POST to a
 * caller-given endpoint with the key in X-API-Key. It then parses the body into a command
 * response. Any non-success status or exception gives null instead of throwing.
 */
package com.example.ai

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun queryCustomRemoteAi(
    query: String,
    inputMode: String,
    currentSnapshot: NeliAiContextSnapshot,
    apiEndpoint: String,
    apiKey: String
): NeliAiCommandResponse? {
    return try {
        val payload = NeliAiEngine.buildNeliAiCenterPayload(query, inputMode, currentSnapshot)
        val requestBody = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(apiEndpoint)
            .post(requestBody)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-API-Key", apiKey)
            .build()

        val client = NeliAiEngine.httpClient
        val response = client.newCall(request).execute()
        // use closes the response on every path, including the early null return.
        response.use { res ->
            if (!res.isSuccessful) return null
            // A missing body reaches the parser as an empty string.
            val bodyStr = res.body?.string() ?: ""
            NeliAiEngine.parseNeliAiCenterResponse(bodyStr, currentSnapshot)
        }
    } catch (e: Exception) {
        null
    }
}
