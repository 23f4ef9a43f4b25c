package com.example.ai

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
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

/**
 * A command typed into the host's setup screen reaches the view model, with no player open; a word
 * taught there plays its channel.
 */
@RunWith(RobolectricTestRunner::class)
class NeliAiGlobalHostTest {
    // The app's activity is the only Compose activity in the manifest; its content is replaced by the host.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun typedTabCommandSwitchesTheViewModelTab() {
        StandIns.start()
        val viewModel = NeliViewModel(ApplicationProvider.getApplicationContext<Application>())
        rule.runOnUiThread { rule.activity.setContent {
            NeliAiGlobalHost(
                isOpen = true,
                onSetOpen = {},
                neliViewModel = viewModel,
                activeChannel = null,
                playerController = null,
                isTvDevice = false,
                isSubscribed = false,
                onPlayChannel = {},
                onClosePlayer = {}
            )
        } }
        rule.onNodeWithTag("neli_ai_command_input").performTextInput("open live tv tab")
        rule.onNodeWithTag("neli_ai_command_send").performClick()
        rule.waitUntil(10_000) { viewModel.selectedTab.value == BottomNavTab.LIVE_TV }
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
        rule.runOnUiThread { rule.activity.setContent {
            NeliAiGlobalHost(
                isOpen = true, onSetOpen = {}, neliViewModel = viewModel, activeChannel = null, playerController = null,
                isTvDevice = false, isSubscribed = false, onPlayChannel = { played += it }, onClosePlayer = {}
            )
        } }
        rule.onNodeWithTag("neli_ai_setup_screen").performScrollToNode(hasTestTag("neli_ai_alias_save"))
        rule.onNodeWithTag("neli_ai_alias_word").performTextInput("Mpira")
        rule.onNodeWithTag("neli_ai_alias_channel").performTextInput("Sports One")
        rule.onNodeWithTag("neli_ai_alias_save").performClick()
        assertEquals(mapOf("mpira" to "Sports One"), NeliAiMemoryStore.learnedAliases.value)

        rule.onNodeWithTag("neli_ai_setup_screen").performScrollToNode(hasTestTag("neli_ai_command_input"))
        rule.onNodeWithTag("neli_ai_command_input").performTextInput("play mpira")
        rule.onNodeWithTag("neli_ai_command_send").performClick()
        rule.waitUntil(10_000) { played.isNotEmpty() }
        assertEquals(listOf("sports1"), played.map { it.id })

        rule.onNodeWithTag("neli_ai_setup_screen").performScrollToNode(hasTestTag("neli_ai_alias_delete_mpira"))
        rule.onNodeWithTag("neli_ai_alias_delete_mpira").performClick()
        assertEquals(emptyMap<String, String>(), NeliAiMemoryStore.learnedAliases.value)
    }
}
