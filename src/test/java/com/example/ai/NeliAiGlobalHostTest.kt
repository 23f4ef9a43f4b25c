package com.example.ai

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.standins.StandIns
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A command typed into the host's setup screen reaches the view model, with no player open. */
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
}
