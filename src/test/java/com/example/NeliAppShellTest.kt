package com.example

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import com.example.ai.NeliAiAssistActivity
import com.example.data.ChannelRepository
import com.example.data.NeliFirebaseSyncManager
import com.example.data.local.NeliDatabase
import com.example.model.LiveChannel
import com.example.player.LivePlayerController
import com.example.player.NetworkQualityMode
import com.example.data.registerWithEmailAndPassword
import com.example.standins.StandIns
import com.example.ui.theme.NeliThemeManager
import com.google.firebase.database.FirebaseDatabase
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
        // The system's assist entry opens the assist activity, which wakes the assistant in the app.
        val assist = Robolectric.buildActivity(NeliAiAssistActivity::class.java, Intent(Intent.ACTION_ASSIST)).create().get()
        assertTrue(assist.isFinishing)
        val wake = shadowOf(assist).nextStartedActivity
        assertEquals(MainActivity::class.java.name, wake.component?.className)
        launch(wake)
        rule.onNodeWithTag("neli_ai_edge_glow").assertIsDisplayed()
    }

    @Test
    fun theAssistantsOrbOpensTheCommandWindowWhereATypedCommandIsCarriedOut() {
        runBlocking { auth.registerWithEmailAndPassword("Faraji", "faraji@mail.tz", "secret7") }
        launch()
        rule.onNodeWithTag("neli_ai_orb").performClick()
        rule.onNodeWithTag("neli_ai_command_input").performTextInput("open live tv tab")
        rule.onNodeWithTag("neli_ai_command_send").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTagCount("live_tv_pull_to_refresh_box") == 1 }
        rule.onNodeWithTag("neli_ai_setup_screen").assertDoesNotExist()
    }

    @Test
    fun aChannelLockWrittenToTheRealtimeDatabaseReachesAFreeUsersChannelCard() {
        runBlocking { auth.registerWithEmailAndPassword("Amani", "amani@mail.tz", "secret8") }
        launch()
        rule.onNodeWithTag("nav_tab_live_tv").performClick()
        rule.waitForIdle()
        val list = hasScrollToKeyAction() and hasAnyAncestor(hasTestTag("live_tv_pull_to_refresh_box"))
        rule.onNode(list and !hasAnyAncestor(hasScrollToKeyAction())).performScrollToNode(hasTestTag("channel_card_clouds"))
        val badge = hasTestTag("channel_locked_badge_clouds")
        rule.onNode(badge, useUnmergedTree = true).assertDoesNotExist()
        // The admin locks Clouds in the database; the app's listener hands the lock to the card.
        val locks = FirebaseDatabase.getInstance(NeliFirebaseSyncManager.RTDB_URL).getReference("config/channels_lock")
        locks.setValue(mapOf("lockAll" to false, "lockedIds" to listOf("sports1", "clouds")))
        try {
            rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodes(badge, useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        } finally {
            locks.setValue(mapOf("lockAll" to false, "lockedIds" to listOf("sports1")))
        }
    }

    @Test
    @Config(qualifiers = "television")
    fun aTvDeviceShowsTheSideRail() {
        launch()
        rule.onNodeWithTag("home_screen_tv").assertIsDisplayed()
        rule.onNodeWithTag("tv_side_rail").assertIsDisplayed()
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size
}
