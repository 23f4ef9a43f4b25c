package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import android.net.ConnectivityManager
import android.net.Uri
import android.net.NetworkCapabilities
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.findViewTreeCompositionContext
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.AuthRepository
import com.example.data.AuthenticationRepository
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliWatchProgressManager
import com.example.data.local.UserAccountEntity
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.ai.NeliAiAssistActivity
import com.example.data.NeliFirebaseSyncManager
import com.example.data.NeliAdminManager
import com.example.data.NeliSubscriptionManager
import com.example.data.PremiumSubscriptionState
import com.example.data.HarakaPayRepository
import com.example.data.SubscriptionPlanType
import com.example.data.local.NeliDatabase
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.player.NetworkQualityMode
import com.example.player.NeliCastManager
import com.example.data.registerWithEmailAndPassword
import com.example.standins.StandIns
import com.example.ui.NeliViewModel
import com.example.ui.screens.buildSmartTvHeroSlides
import com.example.ui.screens.loadRecentSearches
import com.example.ui.theme.NeliThemeManager
import com.google.firebase.database.FirebaseDatabase
import com.startapp.sdk.adsbase.StartAppAd
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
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
    private val dao = NeliDatabase.getInstance(context).mediaDao()
    private val auth = AuthenticationRepository(context, dao)

    private fun activeEmail() = runBlocking { dao.getActiveUserOnce()?.email }

    @Before
    fun startStandIns() {
        StandIns.start()
    }

    // Launches as the README's start does (buildActivity, then the main looper run in 10 ms steps)
    // until past the 5 s splash; under the compose rule, composition's clock moves with the rule's
    // main clock, so each step moves both.
    // The view model's coroutines resume on the main looper, which waitUntil alone does not run.
    private fun mainLooperIdled() = shadowOf(android.os.Looper.getMainLooper()).idle()

    // A button of the sign-in wall's form, which is disabled while the view model's last action runs
    // and may lie below the fold.
    private fun clickWhenEnabled(tag: String) {
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    // Each test's view models and composition end with it, so they no longer follow the account of
    // an earlier test, and its start-up work (HomeScreen's effect) no longer runs into a later test.
    private val launched = mutableListOf<MainActivity>()

    @After
    fun endLaunchedActivities() {
        // The jobs of each window's effects and of its view model.
        val work = launched.flatMap {
            listOfNotNull(
                (it.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.findViewTreeCompositionContext() as? Recomposer)
                    ?.effectCoroutineContext?.get(Job),
                ViewModelProvider(it)[NeliViewModel::class.java].viewModelScope.coroutineContext[Job]
            )
        }
        launched.forEach {
            it.viewModelStore.clear()
            it.setContentView(View(it))
        }
        // Their catalogue work catches its cancellation and goes on to the end, which it reaches
        // here rather than inside a later test (a cold start's catalogue flag, say).
        val end = System.currentTimeMillis() + 30_000
        while (work.any { it.children.any() } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun launch(
        intent: Intent = Intent(context, MainActivity::class.java),
        controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent)
    ): MainActivity =
        controller.setup().get().also {
            launched += it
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
        // Google goes to Credential Manager, whose answer on a phone without a provider shows on the wall.
        clickWhenEnabled("sign_in_google")
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithText("no provider dependencies found", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("sign_in_email_choice").performClick()
        rule.onNodeWithTag("auth_email").performTextInput("asha@mail.tz")
        rule.onNodeWithTag("auth_password").performTextInput("secret1")
        rule.onNodeWithTag("auth_submit").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithTagCount("mandatory_sign_in") == 0 }
        rule.onNodeWithTag("home_screen").assertIsDisplayed()
    }

    @Test
    fun aPhoneSignUpOnTheSignInWallSignsInAgainWithThatPhone() {
        runBlocking { auth.signOut() }
        launch()
        rule.onNodeWithTag("sign_in_phone_choice").performClick()
        rule.onNodeWithTag("auth_mode_register").performClick()
        rule.onNodeWithTag("auth_name").performTextInput("Bakari")
        rule.onNodeWithTag("auth_phone").performTextInput("0712 345 600")
        rule.onNodeWithTag("auth_password").performTextInput("secret7")
        clickWhenEnabled("auth_submit")
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("mandatory_sign_in") == 0 }
        runBlocking { auth.signOut() }
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("mandatory_sign_in") == 1 }

        rule.onNodeWithTag("sign_in_phone_choice").performClick()
        rule.onNodeWithTag("auth_phone").performTextInput("0712345600")
        rule.onNodeWithTag("auth_password").performTextInput("secret7")
        clickWhenEnabled("auth_submit")
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("mandatory_sign_in") == 0 }
        assertEquals("0712345600@phone.example", activeEmail())
    }

    @Test
    fun forgotPasswordMailsACodeThatSetsTheNewPassword() {
        // An account the identity service holds (a sign-up under the test runner stays on the device).
        runBlocking {
            AuthRepository.registerRemoteAccount(AuthRepository.resolveApiKey(context), "Halima", "halima@mail.tz", "old-secret")
            auth.signOut()
        }
        launch()
        rule.onNodeWithTag("sign_in_email_choice").performClick()
        rule.onNodeWithTag("auth_mode_reset").performClick()
        rule.onNodeWithTag("auth_email").performTextInput("halima@mail.tz")
        rule.onNodeWithTag("auth_send_code").performClick()
        rule.waitUntil(30_000) { mainLooperIdled(); StandIns.passwordResetCodes("halima@mail.tz").isNotEmpty() }
        rule.onNodeWithTag("auth_code").performTextInput(StandIns.passwordResetCodes("halima@mail.tz").single())
        rule.onNodeWithTag("auth_password").performTextInput("new-secret")
        clickWhenEnabled("auth_submit")
        // The code is spent once the new password is set.
        rule.waitUntil(30_000) { mainLooperIdled(); StandIns.passwordResetCodes("halima@mail.tz").isEmpty() }

        rule.onNodeWithTag("auth_mode_sign_in").performClick()
        clickWhenEnabled("auth_submit")
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("mandatory_sign_in") == 0 }
        assertEquals("halima@mail.tz", activeEmail())
    }

    @Test
    fun aGuestGoesPastTheSignInWallUnderTheNameTyped() {
        runBlocking { auth.signOut() }
        launch()
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("auth_guest_name") == 1 }
        rule.onNodeWithTag("auth_guest_name").performTextInput("Neema Ali")
        clickWhenEnabled("sign_in_guest")
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("mandatory_sign_in") == 0 }
        assertEquals("neema_ali@guest.nelitv.online", activeEmail())
    }

    @Test
    fun theAccountTabSwitchesToASavedAccountUnlessItsTwoDevicesAreInUse() {
        runBlocking {
            auth.registerWithEmailAndPassword("Saida", "saida@mail.tz", "secret8")
            // A free-forever account signed in on two other devices.
            AuthRepository.send("PUT", "${AuthRepository.RTDB_URL}/free_forever_accounts/vip2_mail_tz.json",
                """{"email":"vip2@mail.tz","maxDevices":2,"devices":{"a":{"deviceName":"A"},"b":{"deviceName":"B"}}}""")
            dao.upsertUserAccount(UserAccountEntity(uid = "u_vip2", realName = "VIP", email = "vip2@mail.tz", isLoggedIn = false))
            auth.registerWithEmailAndPassword("Tumaini", "tumaini@mail.tz", "secret9")
        }
        val model = ViewModelProvider(launch())[NeliViewModel::class.java]
        // The home services load the free-forever accounts as the app starts.
        rule.waitUntil(30_000) { NeliFreeForeverAccountsManager.isFreeForeverEmail("vip2@mail.tz") }
        rule.onNodeWithTag("nav_tab_account").performClick()
        rule.onNodeWithTag("account_screen").performScrollToNode(hasTestTag("account_switch_vip2@mail.tz"))
        // The row may end up under the bottom bar, so it is clicked through its action.
        rule.onNodeWithTag("account_switch_vip2@mail.tz").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { mainLooperIdled(); model.authError.value != null }
        rule.onNodeWithTag("account_screen").performScrollToIndex(0)
        rule.onNodeWithTag("account_auth_error").assertTextEquals("Akaunti hii (vip2@mail.tz) imefika kikomo cha vifaa 2.")
        assertEquals("tumaini@mail.tz", activeEmail())

        rule.onNodeWithTag("account_screen").performScrollToNode(hasTestTag("account_switch_saida@mail.tz"))
        rule.onNodeWithTag("account_switch_saida@mail.tz").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { mainLooperIdled(); activeEmail() == "saida@mail.tz" }
        rule.onNodeWithTag("account_screen").performScrollToIndex(0)
        rule.onNodeWithTag("account_display_name").assertTextEquals("Saida")
    }

    @Test
    fun theDisplayNameEditShowsTheNewNameWithItsMessage() {
        runBlocking { auth.registerWithEmailAndPassword("Amani", "amani@mail.tz", "secret3") }
        launch()
        rule.onNodeWithTag("nav_tab_account").performClick()
        // The returning user's banner may cover the top of the tab, so the pencil is clicked through its action.
        rule.onNodeWithTag("account_edit_name").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(5_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("account_name_input") == 1 }
        rule.onNodeWithTag("account_name_input").performTextReplacement("Amani Juma")
        rule.onNodeWithTag("account_name_save").performClick()
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("account_username_message") == 1 }
        rule.onNodeWithTag("account_display_name").assertTextEquals("Amani Juma")
        rule.onNodeWithTag("account_username_message").assertTextEquals("Username updated to Amani Juma.")
    }

    @Test
    fun aPrivateSessionKeepsNoWatchHistory() {
        runBlocking { auth.registerWithEmailAndPassword("Faraji", "faraji@mail.tz", "secret5") }
        val model = ViewModelProvider(launch())[NeliViewModel::class.java]
        rule.onNodeWithTag("nav_tab_account").performClick()
        rule.onNodeWithTag("account_screen").performScrollToNode(hasTestTag("account_private_session"))
        rule.onNodeWithTag("account_private_session").performSemanticsAction(SemanticsActions.OnClick)
        // What the player records as it closes, in the application the settings were saved in (the
        // view model factory keeps the first test's application).
        NeliWatchProgressManager.recordPlaybackProgress(model.appContext, id = "private-film", title = "Siri", posterUrl = "", positionMs = 6_000L, durationMs = 60_000L)
        assertFalse(NeliWatchProgressManager.continueWatching.value.any { it.id == "private-film" })
    }

    @Test
    fun theLibrarysWatchedTitleResumesInThePlayer() {
        runBlocking { auth.registerWithEmailAndPassword("Subira", "subira@mail.tz", "secret6") }
        val film = MediaContent(id = "resume-film", title = "Filamu", type = "movie", streamUrl = "https://cdn-edge.example/vod/sample/index.m3u8")
        MediaContentRepository.ensureMediaInCatalog(film)
        NeliWatchProgressManager.recordPlaybackProgress(context, id = film.id, title = film.title, posterUrl = "", positionMs = 6_000L, durationMs = 12_000L, streamUrl = film.streamUrl)
        launch()
        rule.onNodeWithTag("nav_tab_library").performClick()
        rule.onNodeWithTag("library_tab_watched").performClick()
        rule.onNodeWithTag("resume_resume-film").performClick()
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("player_screen") == 1 }
        // Closing releases the player, which would otherwise play on under the next tests.
        rule.onNodeWithTag("player_close_button").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("player_screen") == 0 }
    }

    @Test
    fun aLaunchWithAChannelExtraOpensThatChannelInThePlayer() {
        val channel = runBlocking { ChannelRepository.refreshLiveChannels() }.first()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHANNEL_ID, channel.id))
        launch(controller = controller)
        rule.onNodeWithTag("player_screen").assertIsDisplayed()

        // Once closed, the channel stays closed when the activity is recreated (a rotation, say).
        // The clock is held while a tap shows the hidden controls and their close button is pressed.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("player_gesture_surface").performTouchInput { click() }
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithTag("player_close_button").performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.autoAdvance = true
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodesWithTagCount("player_screen") == 0 }
        launched += controller.recreate().get()
        repeat(200) {
            rule.mainClock.advanceTimeBy(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
        rule.onNodeWithTag("home_screen").assertIsDisplayed()
        assertEquals(0, rule.onAllNodesWithTagCount("player_screen"))
    }

    @Test
    fun aLaunchWithAnEmbeddedChannelShowsItsWebPlayer() {
        val channel = runBlocking { ChannelRepository.refreshLiveChannels() }.first { it.isEmbedded() }
        launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHANNEL_ID, channel.id))
        rule.onNodeWithTag("embedded_channel_player").assertIsDisplayed()
    }

    @Test
    fun anEmbeddedYouTubeChannelShowsItsVideosTitleFromTheProxy() {
        runBlocking { ChannelRepository.refreshLiveChannels() }
        launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHANNEL_ID, "bunge_live"))
        rule.waitUntil(30_000) { rule.onAllNodesWithTagCount("embedded_video_title") == 1 }
        rule.onNodeWithTag("embedded_video_title").assertTextEquals("Morning Session · Bunge Live")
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
    fun withoutSystemPictureInPictureThePipButtonFloatsThePlayerOverHomeUntilReturnToFull() {
        runBlocking { auth.registerWithEmailAndPassword("Tumaini", "tumaini@mail.tz", "secret9") }
        val channel = runBlocking { ChannelRepository.refreshLiveChannels() }.first()
        launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHANNEL_ID, channel.id))
        // The controls hide by themselves three seconds after they show, so the clock is held while
        // a tap in the middle of the video shows them and the PiP button is pressed.
        rule.mainClock.autoAdvance = false
        if (rule.onAllNodesWithTagCount("player_pip_button") == 0) {
            rule.onNodeWithTag("player_screen").performTouchInput { click(Offset(centerX, width * 9f / 32f)) }
            rule.mainClock.advanceTimeBy(500)
        }
        rule.onNodeWithTag("player_pip_button").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        rule.onNodeWithTag("floating_pip_player").assertIsDisplayed()
        rule.onNodeWithTag("home_screen").assertIsDisplayed()
        rule.onNodeWithContentDescription("Return to Full Watching").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("player_screen").assertIsDisplayed()
        assertEquals(0, rule.onAllNodesWithTagCount("floating_pip_player"))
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
    fun theLiveTvTabListsTheChannelsInRowsAndOpensOneAfterTheOpeningAd() {
        runBlocking { auth.registerWithEmailAndPassword("Juma", "juma@mail.tz", "secret4") }
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
        val activity = launch()
        rule.onNodeWithTag("nav_tab_live_tv").performClick()
        rule.waitForIdle()
        val firstRow = hasTestTag("all_channels_vertical_block_0")
        // The channel list, not the hero pager inside it.
        val list = hasScrollToKeyAction() and hasAnyAncestor(hasTestTag("live_tv_pull_to_refresh_box"))
        rule.onNode(list and !hasAnyAncestor(hasScrollToKeyAction())).performScrollToNode(firstRow)
        StartAppAd.requests.clear()
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(firstRow))[0].performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("player_screen").assertIsDisplayed()
        // A free user's tap asked for the opening interstitial first (the ad service fills none).
        assertEquals(listOf(StartAppAd.AdMode.AUTOMATIC), StartAppAd.requests)
        // The protected live stream loads with the CDN token and the player gets ready.
        assertEquals(Player.STATE_READY, activity.awaitPlayerReady())
    }

    @Test
    fun playOnATitlesDetailPagePlaysTheChosenSourceInsideThePage() {
        runBlocking { auth.registerWithEmailAndPassword("Amani", "amani@mail.tz", "secret7") }
        val activity = launch()
        activity.openDetailsOf("Happy Kitchen")
        // It plays once on the preferred server, then on its second server chosen in its place.
        rule.onNodeWithTag("detail_play_button").performClick()
        rule.waitForIdle()
        assertEquals(Player.STATE_READY, activity.awaitPlayerReady())
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasTestTag("detail_source_hnyun"))
        rule.onNodeWithTag("detail_source_hnyun").performClick()
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasTestTag("detail_play_button"))
        rule.onNodeWithTag("detail_play_button").performClick()
        rule.onNodeWithTag("media_detail_list").performScrollToKey("detail_header")
        rule.waitForIdle()
        val player = activity.window.decorView.findPlayerView()!!.player!!
        assertEquals("https://cdn-edge.example/vod/multi/master.m3u8", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(player.playerError?.toString(), Player.STATE_READY, activity.awaitPlayerReady())
        rule.onNodeWithTag("media_detail_list").assertIsDisplayed()
    }

    @Test
    fun anEpisodePillOnASeriesPagePlaysTheChosenSource() {
        runBlocking { auth.registerWithEmailAndPassword("Tumaini", "tumaini@mail.tz", "secret7") }
        val activity = launch()
        activity.openDetailsOf("Harbour Lights")
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasTestTag("detail_source_hnyun"))
        rule.onNodeWithTag("detail_source_hnyun").performClick()
        // Once the episodes have loaded, Play starts the first episode inside the page.
        rule.waitUntil(30_000) { mainLooperIdled(); MediaContentRepository.getEpisodesForSeries("hn_2002").size == 2 }
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasTestTag("detail_play_button"))
        rule.onNodeWithTag("detail_play_button").performClick()
        rule.onNodeWithTag("episode_quick_pill_2").performClick()
        rule.waitForIdle()
        val player = activity.window.decorView.findPlayerView()!!.player!!
        assertEquals("https://cdn-edge.example/vod/multi/master.m3u8", player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun anAzamChannelUnderTheAdminsAzamLockOpensTheLockedPopupFromSearch() {
        runBlocking { auth.registerWithEmailAndPassword("Subira", "subira@mail.tz", "secret9") }
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
        launch()
        val locks = FirebaseDatabase.getInstance(NeliFirebaseSyncManager.RTDB_URL).getReference("config/channels_lock")
        locks.setValue(mapOf("lockAll" to false, "lockedIds" to listOf("sports1"), "lockAllAzam" to true))
        try {
            rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); NeliAdminManager.areAllAzamChannelsLocked.value }
            rule.onNodeWithTag("home_search_button").performClick()
            rule.onNodeWithTag("top_nav_search_field").performTextInput("Azam One")
            rule.onNodeWithTag("filter_chip_live_tv").performClick()
            rule.onNode(hasText("Azam One") and hasAnyAncestor(hasTestTag("search_channel_grid"))).performClick()
            rule.waitForIdle()
            rule.onNodeWithTag("locked_channel_premium_dialog").assertIsDisplayed()
            assertEquals(0, rule.onAllNodesWithTagCount("player_screen"))
        } finally {
            locks.setValue(mapOf("lockAll" to false, "lockedIds" to listOf("sports1")))
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun thePlayersDownloadsShortcutLeavesTheDetailPageForTheLibrarysDownloads() {
        runBlocking { auth.registerWithEmailAndPassword("Halima", "halima@mail.tz", "secret8") }
        launch().openDetailsOf("Night Market")
        rule.onNodeWithTag("detail_play_button").performClick()
        rule.onNodeWithContentDescription("Fullscreen Landscape").performClick()
        rule.onNodeWithTag("player_details_list").performScrollToNode(hasTestTag("player_open_downloads_button"))
        rule.onNodeWithTag("player_open_downloads_button").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("library_screen").assertIsDisplayed()
        assertEquals(0, rule.onAllNodesWithTagCount("media_detail_list"))
    }

    @Test
    fun downloadsFromTheDetailPageAndTheLibraryStartAfterTheRewardedAd() {
        runBlocking { auth.registerWithEmailAndPassword("Mwajuma", "mwajuma@mail.tz", "secret6") }
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
        goOnline()
        val activity = launch()
        val model = ViewModelProvider(activity)[NeliViewModel::class.java]
        StartAppAd.requests.clear()
        activity.openDetailsOf("Night Market")
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasText("Download") and hasClickAction())
        rule.onNode(hasText("Download") and hasClickAction()).performClick()
        rule.onNodeWithTag("download_quality_confirm").performClick()
        rule.waitUntil(30_000) { mainLooperIdled(); model.downloads.value.any { it.title == "Night Market" } }
        assertEquals(listOf(StartAppAd.AdMode.REWARDED_VIDEO), StartAppAd.requests)

        // The library's quick download asks the quality, then takes the same path.
        model.clearSelectedMedia()
        val other = MediaContentRepository.mediaCatalog.value.first { it.title == "Kilimanjaro Dawn" }
        rule.onNodeWithTag("nav_tab_library").performClick()
        rule.onNodeWithTag("library_tab_more").performClick()
        rule.onNodeWithTag("library_screen").performScrollToNode(hasTestTag("quick_download_btn_${other.id}"))
        rule.onNodeWithTag("quick_download_btn_${other.id}").performClick()
        rule.onNodeWithTag("download_quality_confirm").performClick()
        rule.waitUntil(30_000) { mainLooperIdled(); model.downloads.value.any { it.mediaId == other.id } }
        assertEquals(2, StartAppAd.requests.count { it == StartAppAd.AdMode.REWARDED_VIDEO })
    }

    @Test
    fun aSearchWithoutLocalHitsShowsTheProvidersTitleWhichOpensAndStaysInRecentSearches() {
        runBlocking { auth.registerWithEmailAndPassword("Zuhura", "zuhura@mail.tz", "secret5") }
        val model = ViewModelProvider(launch())[NeliViewModel::class.java]
        // Once the start-up import has run, the provider's Happy Kitchen is taken out of the catalogue.
        rule.waitUntil(30_000) { MediaContentRepository.mediaCatalog.value.any { it.title == "Serengeti Run" } }
        MediaContentRepository._mediaCatalog.value = MediaContentRepository.mediaCatalog.value.filter { it.id != "hn_1002" }
        rule.onNodeWithTag("home_search_button").performClick()
        rule.onNodeWithTag("top_nav_search_field").performTextInput("Happy Kitchen")
        val result = hasText("Happy Kitchen") and hasAnyAncestor(hasTestTag("search_results_list"))
        rule.waitUntil(30_000) { mainLooperIdled(); rule.onAllNodes(result).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(result).performClick()
        rule.waitForIdle()
        assertEquals("hn_1002", model.selectedMediaId.value)
        assertEquals("Happy Kitchen", loadRecentSearches(context).first())
    }

    @Test
    fun aWatchLinkOpenedAtAColdStartOpensItsTitleOnceTheCatalogueHasLoaded() {
        runBlocking { auth.registerWithEmailAndPassword("Baraka", "baraka@mail.tz", "secret4") }
        // A cold start: no catalogue yet (once a catalogue sync that is still running has ended).
        runBlocking { MediaContentRepository.catalogSyncMutex.withLock {} }
        MediaContentRepository._hasSyncedRealFirebaseMovies.value = false
        MediaContentRepository._mediaCatalog.value = emptyList()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://media.example?watch=hn_1003"), context, MainActivity::class.java)
        val model = ViewModelProvider(launch(link))[NeliViewModel::class.java]
        rule.waitUntil(30_000) { mainLooperIdled(); model.selectedMediaId.value == "hn_1003" }
    }

    @Test
    fun aChannelPickedInTheCastSheetPlaysOnTheConnectedTvOnly() {
        runBlocking { auth.registerWithEmailAndPassword("Rehema", "rehema@mail.tz", "secret2") }
        val activity = launch()
        // Casting is for VIP members: a day's package, paid.
        runBlocking {
            val order = HarakaPayRepository.collectPayment("0712345678", SubscriptionPlanType.DAILY.amountTzs, "Nelitv VIP").getOrThrow()
            StandIns.markHarakaPayOrderPaid(order.orderId)
            NeliSubscriptionManager.activateVerifiedSubscription(context, SubscriptionPlanType.DAILY, "0712345678", order.orderId)
            NeliCastManager.refreshAvailableTvDevices(context)
        }
        NeliCastManager.connect(NeliCastManager.availableTvDevices.value.first { it.id == "tv-bedroom" })
        try {
            // The top bar with the cast button shows while search is open.
            rule.onNodeWithTag("home_search_button").performClick()
            rule.onNodeWithContentDescription("Cast").performClick()
            rule.onNode(hasScrollToKeyAction() and hasAnyAncestor(hasTestTag("cast_modal_sheet"))).performScrollToKey("cast_tbc1")
            rule.onNodeWithTag("cast_channel_tbc1").performClick()
            rule.waitUntil(30_000) { mainLooperIdled(); StandIns.castReceiverNowPlaying("tv-bedroom")?.optString("channelId") == "tbc1" }
            rule.waitForIdle()
            assertEquals(null, activity.window.decorView.findPlayerView())
        } finally {
            NeliCastManager.connect(null)
            NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
        }
    }

    // Opens a catalogue title's page as the app does, through the activity's view model.
    private fun MainActivity.openDetailsOf(title: String) {
        rule.waitUntil(30_000) { MediaContentRepository.mediaCatalog.value.any { it.title == title } }
        val media = MediaContentRepository.mediaCatalog.value.first { it.title == title }
        ViewModelProvider(this)[NeliViewModel::class.java].openMediaDetails(media.id)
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
        val model = ViewModelProvider(launch())[NeliViewModel::class.java]
        rule.onNodeWithTag("nav_tab_account").performClick()
        rule.onNodeWithTag("account_screen").performScrollToNode(hasText(NetworkQualityMode.ULTRA_LOW_BANDO_SAVER.label))
        // The chip row may end up under the bottom bar, so the chip is clicked through its action.
        rule.onNodeWithText(NetworkQualityMode.ULTRA_LOW_BANDO_SAVER.label).performSemanticsAction(SemanticsActions.OnClick)
        // The setting is saved in the view model's application, which the view model factory keeps
        // from the first test of the run.
        val controller = LivePlayerController(model.appContext, LiveChannel(id = "q", name = "Q", streamUrl = "https://example.invalid/q.mp4"))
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
        rule.waitUntil(30_000) { rule.onAllNodesWithTagCount("live_tv_pull_to_refresh_box") == 1 }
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
            rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); rule.onAllNodes(badge, useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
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

    // Runs both clocks until the player on screen is ready (the loads run on real threads).
    private fun MainActivity.awaitPlayerReady(): Int {
        val player = window.decorView.findPlayerView()!!.player!!
        val end = System.currentTimeMillis() + 30_000
        while (player.playbackState != Player.STATE_READY && System.currentTimeMillis() < end) {
            rule.mainClock.advanceTimeBy(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return player.playbackState
    }

    // The network gets the INTERNET capability of a connected phone.
    private fun goOnline() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    private fun View.findPlayerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findPlayerView() }

    @Test
    @Config(qualifiers = "television")
    fun onATvTheLiveHerosWatchButtonPlaysItsChannel() {
        // Online, as the hero shows only then.
        goOnline()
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
