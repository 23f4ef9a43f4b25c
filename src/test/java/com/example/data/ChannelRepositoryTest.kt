/*
 * The live channel list and the CDN token as the app reaches them through
 * ChannelRepository, StreamZoneBackendClient and the player's TokenManager, against the stand-ins.
 */
package com.example.data

import com.example.model.LiveChannel
import com.example.player.TokenManager
import com.example.standins.StandIns
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelRepositoryTest {

    @Test
    fun refreshedChannelsComeBackPrioritisedWithHiddenOnesLeftOut() = runBlocking {
        StandIns.start()
        assertEquals(listOf("tbc1", "itv", "clouds", "sports1", "bunge", "bunge_live", "azam-one", "azam-sports"), ChannelRepository.refreshLiveChannels().map { it.id })
        ChannelRepository.hiddenChannelIds.value = setOf("itv")
        try {
            assertEquals(listOf("tbc1", "clouds", "sports1", "bunge", "bunge_live", "azam-one", "azam-sports"), ChannelRepository.getPrioritizedAllChannels().map { it.id })
            assertEquals(8, ChannelRepository.getAllChannelsIncludingHiddenForAdmin().size)
        } finally {
            ChannelRepository.hiddenChannelIds.value = emptySet()
        }
        // Higher tiers first; equal tiers keep their order.
        val tiers = listOf(0, 2, 1, 2).mapIndexed { i, tier -> LiveChannel(id = "c$i", name = "C$i", priorityTier = tier) }
        assertEquals(listOf("c1", "c3", "c2", "c0"), ChannelRepository.getPrioritizedAllChannels(tiers).map { it.id })
    }

    @Test
    fun backupChannelPayloadIsParsed() {
        val raw = """{"channels": [
            {"id": "a", "name": "A TV", "providerChannelId": "p1", "category": "News", "logoUrl": "https://x/a.png",
             "streamUrl": "https://x/a.m3u8", "priorityTier": 3},
            {"name": "B TV", "providerChannelId": "p2", "streamUrl": "https://x/b.m3u8"},
            {"id": "c", "name": "No stream"}]}"""
        val channels = ChannelRepository.parseBackupChannelsApiPayload(raw)
        assertEquals(
            LiveChannel(id = "a", name = "A TV", streamUrl = "https://x/a.m3u8", thumbnailUrl = "https://x/a.png",
                category = "News", categories = listOf("News"), priorityTier = 3, providerChannelId = "p1"),
            channels[0]
        )
        // No id: the provider id stands in; no stream URL: left out.
        assertEquals(listOf("a", "p2"), channels.map { it.id })
        assertEquals(channels, ChannelRepository.parseBackupChannelsApiPayload(raw.substringAfter(":").substringBeforeLast("}")))
    }

    @Test
    fun jwtExpiryIsReadFromTheExpClaim() {
        val now = System.currentTimeMillis() / 1000
        fun jwt(exp: Long) = listOf("""{"alg":"HS256"}""", """{"exp":$exp}""")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"
        assertTrue(ChannelRepository.isJwtTokenExpired(jwt(now - 60)))
        assertFalse(ChannelRepository.isJwtTokenExpired(jwt(now + 3600)))
    }

    @Test
    fun theStreamZoneTokenIsAppliedAndOpensTheProtectedLiveStream() = runBlocking {
        StandIns.start()
        val snapshot = StreamZoneBackendClient.syncBackendState(forceFreshToken = true)
        assertEquals(snapshot.tokenInfo.token, ChannelRepository.cdnAuthorizationToken)
        assertEquals("https://cdn-edge.example", ChannelRepository.cdnHost)
        assertFalse(ChannelRepository.isJwtTokenExpired(snapshot.tokenInfo.token))
        assertEquals("sz-103", StreamZoneBackendClient.providerChannelIdByNormalizedName["cloudstv"])

        val url = "https://cdn-edge.example/live/eds/tbc1/index.m3u8"
        val headers = TokenManager.buildExoPlayerHeaders(url).toHeaders()
        val code = OkHttpClient().newCall(Request.Builder().url(url).headers(headers).build()).execute().use { it.code }
        assertEquals(200, code)
        // The same token again changes nothing; a JSON without a token keeps it.
        assertFalse(ChannelRepository.updateCdnAuthorizationToken("""{"token": "${snapshot.tokenInfo.token}"}""", isCloud = false))
        assertFalse(ChannelRepository.updateCdnAuthorizationToken("""{"source": "x"}""", isCloud = true))
        assertEquals(snapshot.tokenInfo.token, ChannelRepository.cdnAuthorizationToken)
    }

    @Test
    fun anAdminUrlOverrideLeadsTheFailoverChainAndDashUrlsMeetInOneForm() {
        val primary = "https://cdn-edge.example/live/eds/tbc1/index.m3u8"
        val override = "https://cdn-edge.example/live/eds/itv/index.m3u8"
        val channel = LiveChannel(id = "tbc1", name = "TBC 1", streamUrl = primary, backupStreamUrl = " HTTPS://CDN-Edge.example/Dash/tbc1.mpd")
        NeliInAppLocalServer.applyRemoteChannelUrlOverrides(mapOf("tbc1" to override))
        try {
            assertEquals(
                listOf(override, primary, "https://cdn-edge.example/Dash/tbc1.mpd"),
                ChannelHealthGuardian.buildFailoverChain(channel).take(3)
            )
        } finally {
            NeliInAppLocalServer.applyRemoteChannelUrlOverrides(emptyMap())
        }
        assertEquals(primary, ChannelRepository.normalizeDashStreamUrl(primary))
    }
}
