package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.AuthenticationRepository
import com.example.data.ChannelRepository
import com.example.data.local.NeliDatabase
import com.example.model.LiveChannel
import com.example.player.LivePlayerController
import com.example.player.NetworkQualityMode
import com.example.data.registerWithEmailAndPassword
import com.example.standins.StandIns
import com.example.ui.screens.buildSmartTvHeroSlides
import com.example.ui.theme.NeliThemeManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class NeliAppShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val auth = AuthenticationRepository(context, NeliDatabase.getInstance(context).mediaDao())

    @Before
    fun startStandIns() {
        StandIns.start()
    }

    // Launches as the README's start does (buildActivity, then the main looper run in 10 ms steps)
    // until past the 5 s splash; under the compose rule, composition's clock moves with the rule's
    // main clock, so each step moves both.
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also {
            repeat(600) {
                rule.mainClock.advanceTimeBy(10)
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            }
            rule.waitForIdle()
        }

    @Test
    fun theSignInWallShowsForANewUserAndGoesAfterAnEmailSignIn() {
        runBlocking {
            auth.registerWithEmailAndPassword("Asha Juma", "asha@mail.tz", "secret1")
            auth.signOut()
        }
        launch()
        rule.onNodeWithTag("mandatory_sign_in").assertIsDisplayed()
        rule.onNodeWithTag("sign_in_email_choice").performClick()
        rule.onNodeWithTag("auth_email").performTextInput("asha@mail.tz")
        rule.onNodeWithTag("auth_password").performTextInput("secret1")
        rule.onNodeWithTag("auth_submit").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTagCount("mandatory_sign_in") == 0 }
        rule.onNodeWithTag("home_screen").assertIsDisplayed()
    }

    @Test
    fun aLaunchWithAChannelExtraOpensThatChannelInThePlayer() {
        val channel = runBlocking { ChannelRepository.refreshLiveChannels() }.first()
        launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHANNEL_ID, channel.id))
        rule.onNodeWithTag("player_screen").assertIsDisplayed()
    }

    @Test
    fun leavingThePlayerEntersPictureInPictureOnlyWhileTheAccountAllowsIt() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val channel = runBlocking { ChannelRepository.refreshLiveChannels() }.first()
        val intent = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHANNEL_ID, channel.id)
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val allowed = launch(intent)
        instrumentation.callActivityOnUserLeaving(allowed)
        assertTrue(allowed.isInPictureInPictureMode)
        allowed.finish()
        NeliThemeManager.setPipModeAllowed(context, false)
        try {
            val refused = launch(intent)
            instrumentation.callActivityOnUserLeaving(refused)
            assertFalse(refused.isInPictureInPictureMode)
        } finally {
            NeliThemeManager.setPipModeAllowed(context, true)
        }
    }

    @Test
    fun eachBottomTabShowsItsScreen() {
        runBlocking { auth.registerWithEmailAndPassword("Baraka", "baraka@mail.tz", "secret2") }
        launch()
        mapOf("nav_tab_library" to "library_screen", "nav_tab_account" to "account_screen").forEach { (tab, screen) ->
            rule.onNodeWithTag(tab).performClick()
            rule.waitForIdle()
            rule.onNodeWithTag(screen).assertIsDisplayed()
        }
    }

    @Test
    fun theLiveTvTabListsTheChannelsInRowsAndOpensOne() {
        runBlocking { auth.registerWithEmailAndPassword("Juma", "juma@mail.tz", "secret4") }
        launch()
        rule.onNodeWithTag("nav_tab_live_tv").performClick()
        rule.waitForIdle()
        val firstRow = hasTestTag("all_channels_vertical_block_0")
        // The channel list, not the hero pager inside it.
        val list = hasScrollToKeyAction() and hasAnyAncestor(hasTestTag("live_tv_pull_to_refresh_box"))
        rule.onNode(list and !hasAnyAncestor(hasScrollToKeyAction())).performScrollToNode(firstRow)
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(firstRow))[0].performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("player_screen").assertIsDisplayed()
    }

    @Test
    fun theAccountThemeSwitchChangesTheThemeMode() {
        runBlocking { auth.registerWithEmailAndPassword("Neema", "neema@mail.tz", "secret3") }
        launch()
        val before = NeliThemeManager.isLightMode()
        rule.onNodeWithTag("nav_tab_account").performClick()
        rule.onNodeWithTag("account_screen").performScrollToNode(hasTestTag("account_light_mode"))
        rule.onNodeWithTag("account_light_mode").performClick()
        rule.waitForIdle()
        assertNotEquals(before, NeliThemeManager.isLightMode())
    }

    @Test
    fun theAccountNetworkSettingStartsNewStreamsAtThatQuality() {
        runBlocking { auth.registerWithEmailAndPassword("Imani", "imani@mail.tz", "secret5") }
        launch()
        rule.onNodeWithTag("nav_tab_account").performClick()
        rule.onNodeWithTag("account_screen").performScrollToNode(hasText(NetworkQualityMode.ULTRA_LOW_BANDO_SAVER.label))
        // The chip row may end up under the bottom bar, so the chip is clicked through its action.
        rule.onNodeWithText(NetworkQualityMode.ULTRA_LOW_BANDO_SAVER.label).performSemanticsAction(SemanticsActions.OnClick)
        val controller = LivePlayerController(context, LiveChannel(id = "q", name = "Q", streamUrl = "https://example.invalid/q.mp4"))
        assertEquals(240, controller.player!!.trackSelectionParameters.maxVideoHeight)
        controller.release()
    }

    @Test
    fun theAccountTvModeSwitchGivesTheTvLayout() {
        runBlocking { auth.registerWithEmailAndPassword("Rehema", "rehema@mail.tz", "secret6") }
        launch()
        rule.onNodeWithTag("nav_tab_account").performClick()
        rule.onNodeWithTag("account_screen").performScrollToNode(hasTestTag("account_tv_mode"))
        rule.onNodeWithTag("account_tv_mode").performClick()
        try {
            // The home screen takes the layout when it starts: a new window opens with the TV rail.
            launch()
            assertEquals(1, rule.onAllNodesWithTagCount("tv_side_rail"))
        } finally {
            NeliThemeManager.setForceTvMode(context, false)
        }
    }

    @Test
    fun aLaunchFromTheAssistGestureOpensTheAssistantsCommandWindow() {
        runBlocking { auth.registerWithEmailAndPassword("Zawadi", "zawadi@mail.tz", "secret4") }
        launch(Intent(context, MainActivity::class.java).putExtra("neli_ai_start_voice_from_assist", true))
        rule.onNodeWithTag("neli_ai_edge_glow").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "television")
    fun aTvDeviceShowsTheSideRail() {
        launch()
        rule.onNodeWithTag("home_screen_tv").assertIsDisplayed()
        rule.onNodeWithTag("tv_side_rail").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "television")
    fun onATvTheLiveHerosWatchButtonPlaysItsChannel() {
        // Online, as the hero shows only then.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val channels = runBlocking { ChannelRepository.refreshLiveChannels() }
        launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "live_tv"))
        rule.onNodeWithTag("smart_tv_live_hero_slider").assertExists()
        // The test window is narrower than a TV, which leaves the button no width to touch.
        rule.onNodeWithTag("tv_live_hero_watch_btn_0").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        rule.onNodeWithTag("player_title").assertTextEquals(buildSmartTvHeroSlides(channels)[0].channel.name)
    }

    @Test
    @Config(qualifiers = "television")
    fun onATvTheRemotesDigitsOnHomeTuneThatChannelOrSayItIsNotThere() {
        val channels = runBlocking { ChannelRepository.refreshLiveChannels() }
        val activity = launch()
        val pastTheList = channels.size + 1
        pastTheList.toString().forEach { pressKey(activity, KeyEvent.KEYCODE_0 + (it - '0')) }
        // Once the entry has timed out, the message stands alone, without the typed number.
        runLooperUntil {
            rule.onAllNodesWithTagCount("tv_remote_number_value") == 0 &&
                rule.onAllNodes(hasText("Chaneli #$pastTheList haipo", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        pressKey(activity, KeyEvent.KEYCODE_2)
        runLooperUntil { rule.onAllNodesWithTagCount("player_title") == 1 }
        rule.onNodeWithTag("player_title").assertTextEquals(channels[1].name)
    }

    @Test
    @Config(qualifiers = "television")
    fun onATvASpokenPhraseListsAChannelThatThenPlays() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val channel = runBlocking { ChannelRepository.refreshLiveChannels() }.first { it.id == "sports1" }
        val activity = launch()
        pressKey(activity, KeyEvent.KEYCODE_SEARCH)
        rule.waitForIdle()
        rule.onNodeWithTag("tv_voice_search_screen").assertIsDisplayed()
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("play ${channel.name}")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        Snapshot.sendApplyNotifications()
        rule.waitForIdle()
        rule.onNodeWithTag("tv_voice_channel_${channel.id}").requestFocus()
        pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitForIdle()
        rule.onNodeWithTag("player_title").assertTextEquals(channel.name)
    }

    // The remote's key as the window gets it, so what the screen leaves goes to MainActivity. The
    // state it changes is announced to Compose here, as the rule's own input does: Compose's own
    // announcing loop can be left stalled by an earlier test in the same sandbox.
    private fun pressKey(activity: MainActivity, keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        Snapshot.sendApplyNotifications()
    }

    // Steps both clocks as launch does until the screen shows what the test waits for.
    private fun runLooperUntil(condition: () -> Boolean) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeBy(10)
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size
}
