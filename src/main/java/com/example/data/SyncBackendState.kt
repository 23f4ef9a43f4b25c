/*
 * Refreshes the shared backend snapshot by fetching the channel source, channel list and CDN token
 * at the same time on the IO dispatcher. Any field that comes back blank, empty or null keeps the
 * previous snapshot's value. It then indexes provider channel ids under normalized keys, publishes
 * the new snapshot and passes the token to the channel repository.
 */
package com.example.data

import com.example.data.StreamZoneBackendClient.BackendSnapshot
import com.example.data.StreamZoneBackendClient._snapshot
import com.example.data.StreamZoneBackendClient.applyTokenToChannelRepository
import com.example.data.StreamZoneBackendClient.fetchCdnTokenSync
import com.example.data.StreamZoneBackendClient.fetchChannelSourceSync
import com.example.data.StreamZoneBackendClient.fetchChannelsSync
import com.example.data.StreamZoneBackendClient.normalizeKey
import com.example.data.StreamZoneBackendClient.providerChannelIdByNormalizedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun syncBackendState(
    forceFreshToken: Boolean = false,
    excludeProvider: String? = null,
): BackendSnapshot = withContext(Dispatchers.IO) {
    // The snapshot is read before any fetch so it can serve as the per-field fallback below.
    val current = _snapshot.value
    // Fetch source, channels and token in parallel, then fall back to the current snapshot per field.
    val (fetchedSource, fetchedChannels, fetchedToken) = coroutineScope {
        val channelSourceDeferred = async { fetchChannelSourceSync() }
        val channelsDeferred = async { fetchChannelsSync() }
        val tokenDeferred = async {
            fetchCdnTokenSync(
                forceFreshToken = forceFreshToken,
                excludeProvider = excludeProvider,
            )
        }
        // Because this runs inside coroutineScope, an exception from one fetch cancels the other
        // two and propagates out of this function.
        Triple(channelSourceDeferred.await(), channelsDeferred.await(), tokenDeferred.await())
    }

    val channelSource = fetchedSource.ifBlank { current.channelSource }
    val channels = fetchedChannels.ifEmpty { current.channels }
    val tokenInfo = fetchedToken ?: current.tokenInfo

    channels.forEach { channel ->
        val providerChannelId = channel.providerChannelId
        // Channels without a provider id add no lookup entries.
        if (providerChannelId.isBlank()) return@forEach
        val normalizedName = normalizeKey(channel.name)
        val normalizedProviderId = normalizeKey(providerChannelId)
        if (normalizedName.isNotEmpty()) {
            // A channel named "News One" with id "n1" is stored under both its normalized name and
            // its normalized id, each pointing to "n1". Later channels overwrite duplicate keys,
            // and this code never removes existing keys.
            providerChannelIdByNormalizedName[normalizedName] = providerChannelId
        }
        if (normalizedProviderId.isNotEmpty()) {
            providerChannelIdByNormalizedName[normalizedProviderId] = providerChannelId
        }
    }

    val next = BackendSnapshot(
        channelSource = channelSource,
        tokenInfo = tokenInfo,
        channels = channels,
        fetchedAtMillis = System.currentTimeMillis(),
    )
    // The snapshot is published before the token is applied to the repository.
    _snapshot.value = next
    applyTokenToChannelRepository(tokenInfo)
    next
}
