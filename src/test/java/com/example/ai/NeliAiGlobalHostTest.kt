package com.example.ai

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.ChannelRepository
import com.example.model.LiveChannel
import com.example.standins.StandIns
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * A command typed into the host's setup screen reaches the view model, with no player open; a word
 * taught there plays its channel; the dictation it opens.
 */
@RunWith(RobolectricTestRunner::class)
class NeliAiGlobalHostTest {
    // The app's activity is the only Compose activity in the manifest; its content is replaced by the host.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun showHost(viewModel: NeliViewModel, onPlayChannel: (LiveChannel) -> Unit = {}) {
        rule.runOnUiThread { rule.activity.setContent {
            NeliAiGlobalHost(
                isOpen = true,
                onSetOpen = {},
                neliViewModel = viewModel,
                activeChannel = null,
                playerController = null,
                isTvDevice = false,
                isSubscribed = false,
                onPlayChannel = onPlayChannel,
                onClosePlayer = {}
            )
        } }
    }

    @Test
    fun typedTabCommandSwitchesTheViewModelTab() {
        StandIns.start()
        val viewModel = NeliViewModel(ApplicationProvider.getApplicationContext<Application>())
        showHost(viewModel)
        rule.onNodeWithTag("neli_ai_command_input").performTextInput("open live tv tab")
        rule.onNodeWithTag("neli_ai_command_send").performClick()
        rule.waitUntil(30_000) { viewModel.selectedTab.value == BottomNavTab.LIVE_TV }
        assertEquals(BottomNavTab.LIVE_TV, viewModel.selectedTab.value)
    }

    @Test
    fun aWordTaughtInSetupPlaysItsChannelUntilItIsDeleted() {
        StandIns.start()
        runBlocking { ChannelRepository.refreshLiveChannels() }
        NeliAiMemoryStore.initialize(rule.activity)
        NeliAiMemoryStore.resetMemoryForTesting()
        val viewModel = NeliViewModel(ApplicationProvider.getApplicationContext<Application>())
        val played = mutableListOf<LiveChannel>()
        showHost(viewModel) { played += it }
        rule.onNodeWithTag("neli_ai_setup_screen").performScrollToNode(hasTestTag("neli_ai_alias_save"))
        rule.onNodeWithTag("neli_ai_alias_word").performTextInput("Mpira")
        rule.onNodeWithTag("neli_ai_alias_channel").performTextInput("Sports One")
        rule.onNodeWithTag("neli_ai_alias_save").performClick()
        assertEquals(mapOf("mpira" to "Sports One"), NeliAiMemoryStore.learnedAliases.value)

        rule.onNodeWithTag("neli_ai_setup_screen").performScrollToNode(hasTestTag("neli_ai_command_input"))
        rule.onNodeWithTag("neli_ai_command_input").performTextInput("play mpira")
        rule.onNodeWithTag("neli_ai_command_send").performClick()
        rule.waitUntil(30_000) { played.isNotEmpty() }
        assertEquals(listOf("sports1"), played.map { it.id })

        rule.onNodeWithTag("neli_ai_setup_screen").performScrollToNode(hasTestTag("neli_ai_alias_delete_mpira"))
        rule.onNodeWithTag("neli_ai_alias_delete_mpira").performClick()
        assertEquals(emptyMap<String, String>(), NeliAiMemoryStore.learnedAliases.value)
    }

    @Test
    @Config(qualifiers = "h1600dp")
    fun dictationAppliesASelfCorrectionAndKeepsTheTextInItsHistoryWhenLeftByBack() {
        StandIns.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The phone's speech engine, which the dictation hands the microphone to.
        val engine = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(engine)
        shadowOf(app.packageManager).addIntentFilterForService(engine, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        showHost(NeliViewModel(app))
        rule.onNodeWithTag("neli_ai_setup_screen").performScrollToNode(hasText("Voice dictation"))
        rule.onNodeWithText("Voice dictation").performClick()
        rule.onNodeWithTag("neli_dictation_mic_toggle_btn").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("meet me at 5 no actually at 6")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        rule.onNodeWithTag("neli_dictation_text_box").assert(hasText("Meet me at 6."))

        // Leaving by the system's back keeps the text: the screen opened again lists it.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithTag("neli_voice_dictation_screen").assertDoesNotExist()
        rule.onNodeWithText("Voice dictation").performClick()
        rule.onNodeWithTag("neli_dictation_local_task_item_0").assert(hasText("Meet me at 6."))
    }
}
