/*
 * The live channel list and the CDN token that protected channels play with. The list is filled
 * from the StreamZone backend (through StreamZoneBackendClient) and, when that gives no channels,
 * from the channel APIs the backup sync tries; channels the admin hid are left out of what users
 * see. Logo URLs, DASH URL normalisation and the JWT expiry check live here too.
 */
package com.example.data

import com.example.model.LiveChannel
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object ChannelRepository {

    /** The app backend's channel list, the first URL the backup sync tries. */
    const val CHANNELS_API_URL = "https://app-backend.example/api/channels"

    private val _liveChannels = MutableStateFlow<List<LiveChannel>>(emptyList())
    val liveChannelsFlow: StateFlow<List<LiveChannel>> = _liveChannels.asStateFlow()

    /** Ids of the channels the admin hid; NeliAdminManager keeps this set. */
    val hiddenChannelIds = MutableStateFlow<Set<String>>(emptySet())

    @Volatile
    var cdnAuthorizationToken: String = ""
        private set

    @Volatile
    var cdnHost: String = ""
        private set

    /** Who issued the current token: the backend's source name, else "cloud" or "rtdb". */
    @Volatile
    var cdnTokenSource: String = ""
        private set

    /**
     * Refreshes the list: the StreamZone backend first (its channels and CDN token), then,
     * while the list is still empty, the backup channel APIs.
     */
    suspend fun refreshLiveChannels(): List<LiveChannel> {
        if (syncCdnTokenFromFirebase()) {
            mergeFirebaseChannelsWithAzamPriority(StreamZoneBackendClient._snapshot.value.channels)
        }
        if (_liveChannels.value.isEmpty()) syncChannelsFromBackupApi(CHANNELS_API_URL)
        return getPrioritizedAllChannels()
    }

    /** Fetches the backup channel list and adds the channels the list lacks. */
    suspend fun syncChannelsFromBackupApi(apiUrl: String): List<LiveChannel> {
        // The member shadows the task body of the same name, so the body is called by its full name.
        val backupChannels = com.example.data.syncChannelsFromBackupApi(apiUrl)
        mergeWithBackupChannels(backupChannels)
        return backupChannels
    }

    /** The backend's channels replace listed channels of the same id; the others stay. */
    fun mergeFirebaseChannelsWithAzamPriority(channels: List<LiveChannel>) {
        if (channels.isEmpty()) return
        val ids = channels.map { it.id }.toSet()
        _liveChannels.update { current ->
            (channels + current.filter { it.id !in ids })
                .sortedWith(ChannelRepositoryMergeFirebaseChannelsWithAzamPriorityComparator<LiveChannel>())
        }
    }

    /** Backup channels only fill in ids the list lacks; a listed channel keeps its entry. */
    fun mergeWithBackupChannels(backupChannels: List<LiveChannel>) {
        _liveChannels.update { current ->
            val ids = current.map { it.id }.toSet()
            (current + backupChannels.filter { it.id !in ids }.distinctBy { it.id })
                .sortedWith(ChannelRepositoryMergeWithBackupChannelsComparator<LiveChannel>())
        }
    }

    /** What users see: highest priority tier first, hidden channels left out. */
    fun getPrioritizedAllChannels(channels: List<LiveChannel> = liveChannelsFlow.value): List<LiveChannel> {
        val hidden = hiddenChannelIds.value
        return channels.filter { it.id !in hidden }
            .sortedWith(ChannelRepositoryGetPrioritizedAllChannelsComparator<LiveChannel>())
    }

    fun getAllChannelsIncludingHiddenForAdmin(): List<LiveChannel> =
        _liveChannels.value.sortedWith(ChannelRepositoryGetAllChannelsIncludingHiddenForAdminComparator<LiveChannel>())

    /** Visible channels whose name or category holds [query]. */
    fun filterChannels(query: String): List<LiveChannel> {
        val hidden = hiddenChannelIds.value
        val q = query.trim()
        return _liveChannels.value.filter { channel ->
            channel.id !in hidden && (channel.name.contains(q, ignoreCase = true) ||
                channel.category.contains(q, ignoreCase = true) ||
                channel.categories.any { it.contains(q, ignoreCase = true) })
        }.sortedWith(ChannelRepositoryFilterChannelsComparator<LiveChannel>())
    }

    fun getChannelById(id: String): LiveChannel? = _liveChannels.value.firstOrNull { it.id == id }

    /**
     * The health guardian keys its URL sets and cooldowns by URL, so a DASH manifest written with
     * spaces around it or an upper-case scheme or host is brought to one form; other URLs pass as
     * they are.
     */
    fun normalizeDashStreamUrl(url: String): String {
        val trimmed = url.trim()
        if (!trimmed.substringBefore('?').endsWith(".mpd", ignoreCase = true)) return url
        val schemeAndHost = Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*").find(trimmed) ?: return trimmed
        return schemeAndHost.value.lowercase(Locale.US) + trimmed.substring(schemeAndHost.range.last + 1)
    }

    /** The channel's own logo, else the logo another listed channel of the same name carries. */
    fun resolveGuaranteedChannelLogoUrl(channel: LiveChannel): String =
        channel.thumbnailUrl.trim().ifBlank { resolveFallbackChannelLogoUrl(channel) }

    /** A logo of the same-named channel from another source; blank when none is known. */
    fun resolveFallbackChannelLogoUrl(channel: LiveChannel): String {
        val own = channel.thumbnailUrl.trim()
        return _liveChannels.value.firstOrNull {
            it.name.trim().equals(channel.name.trim(), ignoreCase = true) &&
                it.thumbnailUrl.isNotBlank() && it.thumbnailUrl.trim() != own
        }?.thumbnailUrl?.trim().orEmpty()
    }

    /**
     * Stores the token of a `{token, cdnHost, source}` JSON; a field it lacks keeps its value.
     * Returns whether the token or the host changed.
     */
    fun updateCdnAuthorizationToken(json: String, isCloud: Boolean): Boolean {
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return false
        val token = obj.optString("token").trim().ifBlank { cdnAuthorizationToken }
        val host = obj.optString("cdnHost").trim().ifBlank { cdnHost }
        val changed = token != cdnAuthorizationToken || host != cdnHost
        cdnAuthorizationToken = token
        cdnHost = host
        cdnTokenSource = obj.optString("source").trim().ifBlank { if (isCloud) "cloud" else "rtdb" }
        return changed
    }

    /** Whether the JWT's `exp` claim lies in the past; a token whose expiry can't be read counts as valid. */
    fun isJwtTokenExpired(token: String): Boolean {
        val payload = token.trim().split('.').getOrNull(1) ?: return false
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(payload))) }.getOrNull()
            ?: return false
        if (!claims.has("exp")) return false
        return claims.optLong("exp") * 1000L <= System.currentTimeMillis()
    }

    /**
     * Reads a channel list: a JSON array, or an object holding it under `channels`. Entries without
     * a name or a stream URL are skipped.
     */
    fun parseBackupChannelsApiPayload(raw: String): List<LiveChannel> {
        val text = raw.trim()
        val array = when {
            text.startsWith("[") -> JSONArray(text)
            text.startsWith("{") -> JSONObject(text).optJSONArray("channels")
            else -> null
        } ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val name = item.optString("name").trim()
            val streamUrl = item.optString("streamUrl").trim()
            if (name.isBlank() || streamUrl.isBlank()) return@mapNotNull null
            val providerChannelId = item.optString("providerChannelId").trim()
            val category = item.optString("category").trim()
            LiveChannel(
                id = item.optString("id").trim().ifBlank { providerChannelId }.ifBlank { name },
                name = name,
                streamUrl = streamUrl,
                backupStreamUrl = item.optString("backupStreamUrl").trim(),
                embedUrl = item.optString("embedUrl").trim(),
                thumbnailUrl = item.optString("logoUrl").trim(),
                category = category,
                categories = listOf(category).filter { it.isNotBlank() },
                priorityTier = item.optInt("priorityTier", 0),
                isAzam = item.optBoolean("isAzam"),
                packageName = item.optString("packageName").trim(),
                providerChannelId = providerChannelId
            )
        }
    }
}
