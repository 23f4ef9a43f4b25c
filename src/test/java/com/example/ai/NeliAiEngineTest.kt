package com.example.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.NeliAdminManager
import com.example.data.NeliSubscriptionManager
import com.example.data.PremiumSubscriptionState
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Typed commands through NeliAiEngine.processCommand with the snapshot the command run builds. */
@RunWith(RobolectricTestRunner::class)
class NeliAiEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val channels = listOf(
        LiveChannel(id = "az1", name = "Azam Sports 1", priorityTier = 1),
        LiveChannel(id = "az2", name = "Azam Sports 2", priorityTier = 5),
        LiveChannel(id = "news", name = "Neli News")
    )
    private val movies = listOf(
        MediaContent(id = "m1", title = "Lion Heart", genre = "Drama", isTrending = true),
        MediaContent(id = "m2", title = "Fast Road", genre = "Action", rating = "7.5"),
        MediaContent(id = "m3", title = "Quiet Sea", genre = "Drama", rating = "6.0")
    )

    @Before
    fun freeUser() {
        StandIns.start()
        NeliAiMemoryStore.initialize(context)
        NeliAiMemoryStore.resetMemoryForTesting()
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
        NeliAdminManager.applyCloudChannelLocks(context, false, setOf("az2"), emptySet())
    }

    private fun ask(text: String, premium: Boolean = false, catalogue: List<MediaContent> = movies) = runBlocking {
        val snapshot = NeliAiContextSnapshot(
            liveChannels = channels,
            mediaCatalog = catalogue,
            isPremiumActive = premium,
            watchedWithin30DaysIds = NeliAiMemoryStore.getWatchedMovieIdsWithin30Days(),
            isChannelLockedCheck = { NeliAdminManager.isChannelLockedForUser(it.id, it, null, premium, context = context) }
        )
        NeliAiEngine.processCommand(message = text, snapshot = snapshot, context = context, inputMode = "text")
    }

    @Test
    fun playPicksTheBestChannelAndALockedOneAsksAFreeUserToPay() {
        assertEquals(NeliAiAction.PlayChannel(channels[0]), ask("play azam sports 1").action)
        assertEquals(NeliAiAction.PlayChannel(channels[2]), ask("Hey Neli, open neli newz").action)
        assertEquals(NeliAiAction.LockedChannelNeedsPayment(channels[1]), ask("play azam sports 2").action)
        assertEquals(NeliAiAction.PlayChannel(channels[1]), ask("play azam sports 2", premium = true).action)
        // Equal scores go to the higher priority tier.
        assertEquals(listOf("az2", "az1"), NeliAiEngine.findBestChannelMatches("azam sports", channels, 5).map { it.first.id })
    }

    @Test
    fun playerControlsGiveTheirActions() {
        assertEquals(NeliAiAction.SetVolumePercent(30), ask("volume 30%").action)
        assertEquals(NeliAiAction.AdjustBrightness(NeliAiBrightnessDirection.UP), ask("brightness up").action)
        assertEquals(NeliAiAction.AdjustVolume(NeliAiVolumeDirection.MUTE), ask("mute").action)
        assertEquals(NeliAiAction.SwitchNextChannel, ask("next channel").action)
    }

    @Test
    fun suggestionsSkipTitlesWatchedInTheLast30Days() {
        val day = 24 * 60 * 60 * 1000L
        NeliAiMemoryStore.recordMovieWatched(context, "m1")
        NeliAiMemoryStore.recordMovieWatched(context, "m2", System.currentTimeMillis() - 31 * day)
        val action = ask("suggest me movies").action as NeliAiAction.SuggestMovies
        assertEquals(listOf("m2", "m3"), action.movies.map { it.id })
        val drama = ask("recommend drama movies").action as NeliAiAction.SuggestMovies
        assertEquals(listOf("m3"), drama.movies.map { it.id })
    }

    @Test
    fun aDownloadNumberIsACountUnlessTheTitleBeginsWithIt() {
        val jump = MediaContent(id = "m4", title = "21 Jump Street", genre = "Comedy")
        assertEquals(NeliAiAction.DownloadSpecificMovies(listOf(jump)), ask("download 21 jump street", catalogue = movies + jump).action)
        assertEquals(2, (ask("download 2 drama movies").action as NeliAiAction.DownloadRandomMovies).requestedCount)
    }

    @Test
    fun unknownCommandGetsTheClosestCommand() {
        val reply = ask("sugest moviez")
        assertEquals("DID_YOU_MEAN", reply.intent)
        assertEquals(listOf("suggest movies"), reply.quickReplies)
        assertTrue(reply.expectsFollowUp)
    }

    @Test
    fun aQuestionNoLocalIntentKnowsGetsTheServersReply() {
        NeliAiMemoryStore.setRemoteEndpointUrl(context, NeliAiMemoryStore.DEFAULT_NELI_AI_CENTER_URL)
        NeliAiMemoryStore.setCustomApiKey(context, "center-key")
        val reply = ask("what is the capital of tanzania")
        assertEquals("The remote assistant is not available here.", reply.replyText)
        assertFalse(reply.expectsFollowUp)
    }

    @Test
    fun cancelAnswersTheParkingQuestionWithoutSavingASpot() {
        NeliAiMemoryStore.lastPendingConversationTopic = "ASK_PARKING_NOTE"
        ask("cancel")
        assertEquals("", NeliAiMemoryStore.parkingNote.value)
        assertEquals("", NeliAiMemoryStore.lastPendingConversationTopic)
    }

    @Test
    fun wakeWordIsFoundAndStripped() {
        assertTrue(NeliAiEngine.containsWakeWord("Hey Nelly play sports"))
        assertEquals("play sports", NeliAiEngine.stripWakeWord("Hey Nelly, play sports"))
        assertEquals("", NeliAiEngine.stripWakeWord("hey neli"))
        assertFalse(NeliAiEngine.containsWakeWord("open neli tv"))
        assertEquals(NeliAiAction.WakeGreeting, ask("Hey Neli").action)
    }

    @Test
    fun dictationFormatterCleansATranscript() {
        val result = NeliVoiceDictationFormatter.cleanDictatedText(rawText = "um so i think we we should meet tomorrow", durationMs = 6000L)
        assertTrue(result.removedFillersCount >= 2)
        assertFalse(result.cleanedText.contains("um"))
        assertEquals(result.cleanedText.split(' ').size, result.wordCount)
        // "you know" and "kind of" are kept where the question needs them.
        assertTrue(NeliVoiceDictationFormatter.cleanDictatedText("do you know what kind of car it is").cleanedText.startsWith("Do you know what kind of car"))
    }
}
