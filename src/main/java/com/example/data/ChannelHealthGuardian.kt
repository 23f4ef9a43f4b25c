/*
 * Picks the stream URL to play for a live channel and repairs failing ones. It keeps one verified
 * working URL per channel and a failure time per URL. A URL that failed within five minutes is
 * skipped until it expires or is reported healthy. buildFailoverChain builds an ordered,
 * duplicate-free list of candidates from overrides, the verified URL, the channel's own URLs,
 * local proxy forms and cached copies, and getNextFailoverCandidate walks that list after a
 * playback failure. runBackgroundHealthAudit probes up to 30 channels with HEAD requests, writes
 * results into the same maps and publishes counts through healthReport.
 */
package com.example.data

import com.example.model.LiveChannel
import com.example.player.TokenManager
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Live health auditor + automatic failover engine.
 * Tracks verified working URLs and repairs broken channels by swapping to
 * backup / cached / normalized stream URLs.
 */
object ChannelHealthGuardian {
    /**
     * SupervisorJob keeps one failed audit coroutine from cancelling the scope, so later audits
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first probe; a dead host costs at most about four seconds to connect plus four to
     * read.
     */
    private val probeClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /**
     * Channel id to the trimmed URL last proven to play; checked first by both
     * resolvePreferredStreamUrl and buildFailoverChain.
     */
    private val verifiedWorkingUrlByChannelId = ConcurrentHashMap<String, String>()
    /**
     * Trimmed URL to the epoch milliseconds of its last failure; stale entries are removed only
     * when isUrlRecentlyFailed reads them.
     */
    private val failedUrlTimestamps = ConcurrentHashMap<String, Long>()

    private val _healthReport = MutableStateFlow(ChannelHealthReport())
    val healthReport: StateFlow<ChannelHealthReport> = _healthReport.asStateFlow()

    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private const val FAILED_URL_COOLDOWN_MS = 5 * 60 * 1000L
    @Volatile private var isAuditRunning = false

    /**
     * Tries the verified URL (live channels only), then the normalized primary, then the first
     * chain entry not in cooldown; for example, a verified URL that failed two minutes ago falls
     * through to the normalized primary.
     */
    fun resolvePreferredStreamUrl(channel: LiveChannel): String {
        // A title or episode plays the source it is given, not the one that played before.
        val verified = verifiedWorkingUrlByChannelId[channel.id]?.takeIf { channel.isLiveBroadcast }
        if (!verified.isNullOrBlank() && !isUrlRecentlyFailed(verified)) {
            return verified
        }

        val normalized = ChannelRepository.normalizeDashStreamUrl(channel.streamUrl).trim()
        if (normalized.isNotBlank() && !isUrlRecentlyFailed(normalized)) {
            return normalized
        }

        // If every candidate is cooling down, still returns the normalized primary, or the raw
        // backup when that is blank, so the result may be empty.
        return buildFailoverChain(channel)
            .firstOrNull { !isUrlRecentlyFailed(it) }
            ?: normalized.ifBlank { channel.backupStreamUrl }
    }

    fun buildFailoverChain(
        channel: LiveChannel,
        originalPrimaryUrl: String = channel.streamUrl,
        originalBackupUrl: String = channel.backupStreamUrl
    ): List<String> {
        // A linked set keeps insertion order as priority order and silently drops a URL already
        // added at a higher priority.
        val urls = linkedSetOf<String>()
        val primary = ChannelRepository.normalizeDashStreamUrl(originalPrimaryUrl)
        val backup = originalBackupUrl.takeIf { it.isNotBlank() }
            ?.let { ChannelRepository.normalizeDashStreamUrl(it) }
            .orEmpty()

        // Priority 1: per-channel URL override from the local server.
        NeliInAppLocalServer.getChannelUrlOverride(channel.id)?.let { addIfValid(urls, it) }

        // Priority 2: last verified-good URL.
        verifiedWorkingUrlByChannelId[channel.id]?.let { addIfValid(urls, it) }

        // Priority 3: channel model primary / backup.
        addIfValid(urls, primary)
        if (backup.isNotBlank() && backup != primary) {
            addIfValid(urls, backup)
        }

        // Priority 4: local proxy variants.
        if (primary.isNotBlank() && !primary.contains("/api/proxy-stream", ignoreCase = true)) {
            // Only non-proxy URLs are wrapped, so a proxy URL is never nested inside another proxy
            // URL.
            addIfValid(urls, NeliInAppLocalServer.buildLocalProxyUrl(primary))
        }
        if (backup.isNotBlank() && backup != primary && !backup.contains("/api/proxy-stream", ignoreCase = true)) {
            addIfValid(urls, NeliInAppLocalServer.buildLocalProxyUrl(backup))
        }

        // Priority 5: in-memory repository cache.
        NeliTvRepository.findCachedChannel(channel)?.let { cached ->
            addIfValid(urls, ChannelRepository.normalizeDashStreamUrl(cached.streamUrl))
            // Unlike the cached primary, the cached backup is added without DASH normalization.
            if (cached.backupStreamUrl.isNotBlank()) {
                addIfValid(urls, cached.backupStreamUrl)
            }
        }

        return urls.toList()
    }

    // Keeps only trimmed http(s) URLs that do not point at the excluded host.
    private fun addIfValid(set: LinkedHashSet<String>, url: String?) {
        // Trimming here matches the trimmed keys used by the failure and verified maps.
        val clean = url?.trim().orEmpty()
        if ((clean.startsWith("http://", ignoreCase = true) || clean.startsWith("https://", ignoreCase = true)) &&
            !clean.contains("streamhost.example", ignoreCase = true)
        ) {
            set.add(clean)
        }
    }

    /**
     * Records the failure first, so resolvePreferredStreamUrl also avoids it; returns null once
     * every chain entry is failedUrl or already tried. Cooldown is not consulted here.
     */
    fun getNextFailoverCandidate(
        channel: LiveChannel,
        failedUrl: String,
        triedUrls: Set<String>,
        originalPrimaryUrl: String,
        originalBackupUrl: String
    ): String? {
        markStreamFailed(failedUrl)
        return buildFailoverChain(
            channel = channel,
            originalPrimaryUrl = originalPrimaryUrl,
            originalBackupUrl = originalBackupUrl
        ).firstOrNull { it != failedUrl && !triedUrls.contains(it) }
    }

    /**
     * Success clears that URL's failure entry, so it is usable again at once.
     */
    fun markStreamHealthy(channelId: String, workingUrl: String) {
        val clean = workingUrl.trim()
        if (channelId.isNotBlank() && clean.isNotBlank()) {
            verifiedWorkingUrlByChannelId[channelId] = clean
            failedUrlTimestamps.remove(clean)
        }
    }

    fun markStreamFailed(url: String) {
        val clean = url.trim()
        if (clean.isNotBlank()) {
            failedUrlTimestamps[clean] = System.currentTimeMillis()
        }
    }

    /**
     * The comparison is strict, so a failure exactly 300,000 ms old still counts as recent; older
     * entries are removed on read.
     */
    fun isUrlRecentlyFailed(url: String): Boolean {
        val failedAt = failedUrlTimestamps[url.trim()] ?: return false
        return if (System.currentTimeMillis() - failedAt > FAILED_URL_COOLDOWN_MS) {
            failedUrlTimestamps.remove(url.trim())
            false
        } else {
            true
        }
    }

    /**
     * Skips the audit if one is running, the list is empty, or the last finished audit was under
     * ten minutes ago; a lastAuditEpochMs of 0 means no audit has finished yet.
     */
    fun runBackgroundHealthAudit(channels: List<LiveChannel>) {
        if (isAuditRunning || channels.isEmpty()) return
        if (_healthReport.value.lastAuditEpochMs > 0 &&
            System.currentTimeMillis() - _healthReport.value.lastAuditEpochMs < 10 * 60 * 1000L
        ) {
            return
        }

        // Set before launching, so a call made during the audit returns early.
        isAuditRunning = true
        scope.launch {
            try {
                var checked = 0
                var healthy = 0
                var healed = 0

                // Only non-embedded live broadcasts are probed, and only the first 30 in list
                // order.
                val sample = channels
                    .filter { it.isLiveBroadcast && !it.isEmbedded() }
                    .take(30)

                for (channel in sample) {
                    checked++
                    val primary = ChannelRepository.normalizeDashStreamUrl(channel.streamUrl)
                    val primaryOk = isUrlReachable(primary)
                    if (primaryOk) {
                        healthy++
                        markStreamHealthy(channel.id, primary)
                        continue
                    }
                    markStreamFailed(primary)
                    // The primary just probed is skipped; the rest are probed one by one until
                    // one responds.
                    val fallback = buildFailoverChain(channel)
                        .filter { it != primary.trim() }
                        .firstOrNull { isUrlReachable(it) }
                    if (fallback != null) {
                        healed++
                        healthy++
                        markStreamHealthy(channel.id, fallback)
                    }
                }

                // The report is only written when the loop finishes; after an exception the old
                // timestamp remains, so the next call may start a new audit at once.
                _healthReport.value = ChannelHealthReport(
                    totalChecked = checked,
                    healthyCount = healthy,
                    autoHealedCount = healed,
                    lastAuditEpochMs = System.currentTimeMillis()
                )
            } catch (_: Exception) {
            } finally {
                // Cleared on every exit path, so an audit that fails does not block later ones.
                isAuditRunning = false
            }
        }
    }

    /**
     * Counts any 2xx or 3xx response, or 405 from servers that reject HEAD, as reachable; any
     * exception yields false. use closes the response body.
     */
    private fun isUrlReachable(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            val request = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", "NeliTv/2.5 (Android)")
                .header("X-Neli-Client", "nelitv-app")
                // The CDN token the player sends, so a token-protected stream answers as it does to the player.
                .apply { TokenManager.buildExoPlayerHeaders(url).forEach { (name, value) -> header(name, value) } }
                .build()
            probeClient.newCall(request).execute().use { response ->
                response.code in 200..399 || response.code == 405
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns all shared state to its initial values between tests.
     */
    fun resetForTesting() {
        verifiedWorkingUrlByChannelId.clear()
        failedUrlTimestamps.clear()
        _healthReport.value = ChannelHealthReport()
        isAuditRunning = false
    }
}
