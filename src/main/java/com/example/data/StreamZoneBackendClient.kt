/*
 * Client of the StreamZone channel backend: the channel source, the channel list, the CDN token
 * that protected streams need, and the viewer session. The calls block (they run on the IO
 * dispatcher in syncBackendState); the last state is kept in a snapshot, and each token fetched
 * in a sync is handed to ChannelRepository and the player's TokenManager.
 */
package com.example.data

import com.example.model.LiveChannel
import com.example.player.TokenManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object StreamZoneBackendClient {

    const val BASE_URL = "https://api.streamzone.fun"

    data class TokenInfo(
        val token: String = "",
        val cdnHost: String? = null,
        val source: String = "",
    )

    data class BackendSnapshot(
        val channelSource: String = "",
        val tokenInfo: TokenInfo = TokenInfo(),
        val channels: List<LiveChannel> = emptyList(),
        val fetchedAtMillis: Long = 0L,
    )

    internal val _snapshot = MutableStateFlow(BackendSnapshot())

    /** Provider channel ids under each channel's normalized name and id. */
    val providerChannelIdByNormalizedName: MutableMap<String, String> = ConcurrentHashMap()

    @Volatile
    private var sessionCookie: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    suspend fun syncBackendState(forceFreshToken: Boolean = false, excludeProvider: String? = null): BackendSnapshot =
        // The member shadows the task body of the same name, so the body is called by its full name.
        com.example.data.syncBackendState(forceFreshToken, excludeProvider)

    /** The backend's channel source name; blank when the backend can't be reached. */
    fun fetchChannelSourceSync(): String =
        getText("$BASE_URL/api/channel-source")?.let { runCatching { JSONObject(it).optString("source").trim() }.getOrNull() }
            .orEmpty()

    fun fetchChannelsSync(): List<LiveChannel> {
        val body = getText("$BASE_URL/api/channels") ?: return emptyList()
        return runCatching { ChannelRepository.parseBackupChannelsApiPayload(body) }.getOrDefault(emptyList())
    }

    /** A CDN token; [forceFreshToken] asks for a new one, [excludeProvider] for another provider's. */
    fun fetchCdnTokenSync(forceFreshToken: Boolean = false, excludeProvider: String? = null): TokenInfo? {
        val query = buildString {
            append("force=").append(forceFreshToken)
            if (!excludeProvider.isNullOrBlank()) append("&exclude=").append(excludeProvider)
        }
        val json = getText("$BASE_URL/api/cdn-token?$query")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val token = json.optString("token").trim()
        if (token.isBlank()) return null
        return TokenInfo(
            token = token,
            cdnHost = json.optString("cdnHost").trim().ifBlank { null },
            source = json.optString("source").trim(),
        )
    }

    /** Lower case letters and digits only, so "News One" and "news-one" meet. */
    fun normalizeKey(s: String): String = s.lowercase(Locale.US).filter { it.isLetterOrDigit() }

    fun applyTokenToChannelRepository(tokenInfo: TokenInfo) {
        if (tokenInfo.token.isBlank()) return
        val json = JSONObject().apply {
            put("token", tokenInfo.token)
            tokenInfo.cdnHost?.let { put("cdnHost", it) }
            put("source", tokenInfo.source.ifBlank { "streamzone" })
        }.toString()
        if (ChannelRepository.updateCdnAuthorizationToken(json, isCloud = true)) TokenManager.syncStateFromRepository()
    }

    /** Keeps the viewer's session and registers it with the backend; called from an RTDB listener, so it does not block. */
    fun updateViewerSession(viewerId: String, sessionCookie: String?) {
        this.sessionCookie = sessionCookie
        scope.launch {
            val body = JSONObject().put("viewerId", viewerId).put("sessionCookie", sessionCookie.orEmpty()).toString()
            val request = Request.Builder()
                .url("$BASE_URL/api/viewer-session")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            runCatching { httpClient.newCall(request).execute().close() }
        }
    }

    private fun getText(url: String): String? = runCatching {
        val request = Request.Builder().url(url).header("Accept", "application/json").apply {
            sessionCookie?.let { header("Cookie", it) }
        }.get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            response.body?.string()
        }
    }.getOrNull()
}
