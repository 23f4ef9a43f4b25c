package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliDeepLinkManager
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun servers() { StandIns.start() }
        const val SAMPLE = "https://cdn-edge.example/vod/sample/index.m3u8"
    }

    // The app's activity hosts the screen; its own content is replaced by the player.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val controller = LivePlayerController(context)

    @After fun release() = controller.release()

    private fun show(channel: LiveChannel, onClose: () -> Unit = {}) {
        // The loading spinner never settles, so the test drives the clock itself.
        rule.mainClock.autoAdvance = false
        controller.playChannel(channel)
        rule.runOnUiThread {
            rule.activity.setContent {
                PlayerScreen(channel, onClose, Modifier, controller, null, {}, {}, {}, false, emptySet(), {}, {}, {}, { _, _ -> })
            }
        }
        rule.mainClock.advanceTimeBy(100)
    }

    @Test
    fun showsTheTitleAndRelatedTitlesSwitchesToOneAndCloses() {
        val film = MediaContentRepository.ensureMediaInCatalog(MediaContent(id = "ps-film", title = "Screen Film", genre = "Drama", streamUrl = SAMPLE))
        MediaContentRepository.ensureMediaInCatalog(MediaContent(id = "ps-other", title = "Other Film", genre = "Drama", streamUrl = SAMPLE))
        var closed = false
        show(film.toPlayableChannel()) { closed = true }

        rule.onNodeWithTag("player_details_title").assertTextEquals("Screen Film")
        rule.onNodeWithTag("player_details_list").performScrollToNode(hasTestTag("portrait_yt_movie_item_ps-other"))
        rule.onNodeWithTag("portrait_yt_movie_item_ps-other").performClick()
        rule.mainClock.advanceTimeBy(100)
        assertEquals("ps-other", controller.currentChannel.value.id)
        rule.onNodeWithTag("player_details_title").assertTextEquals("Other Film")

        rule.onNodeWithTag("player_close_button").performClick()
        assertTrue(closed)
    }

    @Test
    fun anEpisodePillPlaysThatEpisodeOfTheSeries() {
        MediaContentRepository.ensureMediaInCatalog(MediaContent(id = "ps-series", type = "series", title = "Screen Series"))
        val episodes = (1..3).map { EpisodeItem(id = "ps-ep$it", seriesId = "ps-series", seasonNumber = 1, episodeNumber = it, streamUrl = SAMPLE) }
        MediaContentRepository.ensureEpisodesInCatalog(episodes)
        show(episodes[0].toPlayableChannel("Screen Series"))

        rule.onNodeWithTag("episode_quick_pill_2").performClick()
        rule.mainClock.advanceTimeBy(100)
        assertEquals("ps-ep2", controller.currentChannel.value.id)
        rule.onNodeWithTag("player_details_title").assertTextEquals("Screen Series • S1E2")
    }

    @Test
    fun theShareButtonSendsTheChannelsLiveLink() {
        val channel = LiveChannel(id = "ps-live", name = "Share TV", streamUrl = SAMPLE)
        show(channel)

        rule.onNodeWithTag("player_share_button").performClick()
        val sent = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(NeliDeepLinkManager.buildLiveShareUrl(channel)))
    }

    @Test
    fun thePlayerSettingsSetTheStreamQuality() {
        show(MediaContent(id = "ps-quality", title = "Quality Film", streamUrl = SAMPLE).toPlayableChannel())

        rule.onNodeWithTag("player_settings_button").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithTag("player_quality_ULTRA_LOW_BANDO_SAVER").performClick()
        rule.mainClock.advanceTimeBy(100)
        assertEquals(240, controller.player!!.trackSelectionParameters.maxVideoHeight)
        rule.onNodeWithContentDescription("Close Settings").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithTag("player_settings_sheet").assertDoesNotExist()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    @Config(qualifiers = "television")
    fun onATvTheRemoteZapsToTheNextLiveChannel() {
        runBlocking { ChannelRepository.refreshLiveChannels() }
        val live = ChannelRepository.getPrioritizedAllChannels().filter { it.isLiveBroadcast && !it.isEmbedded() }
        show(live[0])

        rule.onNodeWithTag("player_screen").performKeyInput { pressKey(Key.ChannelUp) }
        rule.mainClock.advanceTimeBy(100)
        assertEquals(live[1].id, controller.currentChannel.value.id)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    @Config(qualifiers = "television")
    fun onATvOkWithTheControlsShownPausesAndOnlyUpReachesClose() {
        val film = MediaContentRepository.ensureMediaInCatalog(MediaContent(id = "ps-tv-film", title = "TV Film", streamUrl = SAMPLE))
        var closed = false
        show(film.toPlayableChannel()) { closed = true }

        rule.onNodeWithTag("player_close_button").assertExists()
        rule.onNodeWithTag("player_screen").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.mainClock.advanceTimeBy(100)
        assertFalse(closed)
        assertFalse(controller.player!!.playWhenReady)

        rule.onNodeWithTag("player_screen").performKeyInput { pressKey(Key.DirectionUp) }
        rule.onNodeWithTag("player_close_button").assertIsFocused().performKeyInput { pressKey(Key.DirectionCenter) }
        assertTrue(closed)
    }
}
