package com.example.player

import android.app.Application
import android.content.Context
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.example.data.ChannelHealthGuardian
import com.example.data.ChannelRepository
import com.example.data.NeliWatchProgressManager
import com.example.model.LiveChannel
import com.example.standins.StandIns
import com.example.ui.NeliViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

// Runs the main looper on the fake clock while the loads run on real threads.
internal fun LivePlayerController.runUntil(done: LivePlayerController.() -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class LivePlayerControllerTest {
    companion object {
        @BeforeClass @JvmStatic fun servers() { StandIns.start() }
        const val SAMPLE = "https://cdn-edge.example/vod/sample/index.m3u8"
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun reset() = ChannelHealthGuardian.resetForTesting()

    private fun vod(id: String, url: String, backup: String = "") =
        LiveChannel(id = id, name = "Film $id", streamUrl = url, backupStreamUrl = backup, isLiveBroadcast = false)

    @Test
    fun playChannelLoadsTheStreamThroughThePooledSourceWithThePlayerHeaders() {
        val controller = LivePlayerController(context)
        controller.playChannel(vod("m-play", SAMPLE))
        controller.runUntil { uiState.value == PlayerUiState.Ready }
        assertEquals(PlayerUiState.Ready, controller.uiState.value)
        assertEquals("m-play", controller.currentChannel.value.id)
        val headers = StandIns.streamHostRequestHeaders("/vod/sample/index.m3u8")
        assertTrue(headers?.get("user-agent").orEmpty().contains("Chrome/124"))
        assertNotNull(StandIns.streamHostRequestHeaders("/vod/sample/seg0.ts"))
        controller.release()
    }

    @Test
    fun aDashChannelPlaysThroughThePooledSourceForItsManifestsLength() {
        val controller = LivePlayerController(context)
        controller.playChannel(vod("m-dash", "https://cdn-edge.example/vod/dash/manifest.mpd"))
        controller.runUntil { uiState.value == PlayerUiState.Ready }
        assertEquals(PlayerUiState.Ready, controller.uiState.value)
        assertEquals(12_000L, controller.player!!.duration)
        assertNotNull(StandIns.streamHostRequestHeaders("/vod/dash/manifest.mpd"))
        controller.release()
    }

    @Test
    fun aFailingUrlFailsOverToTheBackupAndNoUrlLeftShowsTheError() {
        val controller = LivePlayerController(context, vod("m-fail", "https://cdn-edge.example/vod/gone/index.m3u8", SAMPLE))
        controller.runUntil { uiState.value == PlayerUiState.Ready }
        assertEquals(PlayerUiState.Ready, controller.uiState.value)
        assertNotNull(StandIns.streamHostRequestHeaders("/vod/gone/index.m3u8"))

        controller.switchChannel(vod("m-dead", "https://cdn-edge.example/vod/none/index.m3u8"))
        controller.runUntil { uiState.value is PlayerUiState.Error }
        assertTrue(controller.uiState.value is PlayerUiState.Error)
        controller.release()
    }

    @Test
    fun theStartupHealthAuditKeepsAChannelWhoseStreamIsDownOnItsWorkingBackup() {
        val channel = LiveChannel(id = "audit-down", name = "Audit Down", streamUrl = "https://cdn-edge.example/vod/gone/index.m3u8", backupStreamUrl = SAMPLE)
        ChannelRepository.mergeWithBackupChannels(listOf(channel))
        // The player has already failed over to the backup, which the guardian now puts first.
        val controller = LivePlayerController(context, channel)
        controller.runUntil { uiState.value == PlayerUiState.Ready }
        controller.release()

        runBlocking { NeliViewModel(context as Application).refreshStartupData(context) }

        val end = System.currentTimeMillis() + 30_000
        while (ChannelHealthGuardian.healthReport.value.lastAuditEpochMs == 0L && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(ChannelHealthGuardian.healthReport.value.autoHealedCount >= 1)
        // The token-protected channels answer the audit's probe, which carries the player's CDN token.
        assertEquals(ChannelHealthGuardian.healthReport.value.totalChecked, ChannelHealthGuardian.healthReport.value.healthyCount)
        assertEquals(SAMPLE, ChannelHealthGuardian.resolvePreferredStreamUrl(channel))
    }

    @Test
    fun aNewPlayerPrefersTheAudioLanguageTheAccountChose() {
        NeliWatchProgressManager.setAudioPreference(context, "SWAHILI")
        val controller = LivePlayerController(context, vod("m-audio", SAMPLE))
        assertEquals(listOf("sw"), controller.player!!.trackSelectionParameters.preferredAudioLanguages)
        controller.release()
        NeliWatchProgressManager.setAudioPreference(context, "AUTO")
    }

    @Test
    fun vodResumesAtItsSavedPositionAndTheControlsActOnThePlayer() {
        NeliWatchProgressManager.recordPlaybackProgress(
            context, id = "m-resume", title = "Film", posterUrl = "", positionMs = 6_000L, durationMs = 12_000L
        )
        val controller = LivePlayerController(context)
        controller.playChannel(vod("m-resume", SAMPLE))
        controller.runUntil { uiState.value == PlayerUiState.Ready }
        val player = controller.player!!
        assertTrue(player.currentPosition in 6_000L..7_000L)

        controller.seekRelative(-10_000L)
        assertEquals(0L, player.currentPosition)
        controller.seekRelative(60_000L)
        assertEquals(player.duration, player.currentPosition)

        controller.togglePlayPause()
        assertFalse(player.playWhenReady)
        controller.togglePlayPause()
        assertTrue(player.playWhenReady)

        controller.setVolume(1.7f)
        assertEquals(1f, player.volume)
        controller.release()
        controller.release()
        assertNull(controller.player)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
