package com.example.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.ChannelRepository
import com.example.data.NeliAdminManager
import com.example.data.NeliSubscriptionManager
import com.example.data.NeliWatchProgressManager
import com.example.data.OfflineDownloadManager
import com.example.data.PremiumSubscriptionState
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.UserAccountEntity
import com.example.data.local.WatchlistItemEntity
import com.example.model.DownloadQualityOption
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.player.NeliCastManager
import com.example.player.PlayerUiState
import com.example.standins.StandIns
import com.example.ui.components.LockedChannelQuickPayPopup
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.LibrarySectionTab
import com.example.ui.screens.NeliCastModalSheet
import com.example.ui.screens.NeliFullAdminScreen
import com.example.ui.screens.NeliNewPremiumScreen
import com.example.ui.screens.NeliplayLibraryScreen
import com.example.ui.screens.NeliplayMovieAccountScreen
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The library, account, premium, quick-pay and admin screens as a free user meets them. */
@RunWith(RobolectricTestRunner::class)
class AccountLibraryPremiumScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // MainActivity already holds a ComposeView; the screen under test replaces its content.
    private fun show(content: @Composable () -> Unit) {
        rule.runOnUiThread { rule.activity.setContent(content = content) }
        rule.waitForIdle()
    }

    @Before
    fun freeUser() {
        StandIns.start()
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
    }

    @Test
    fun libraryListsAFinishedDownloadAndRemovesAMyListEntry() {
        val done = DownloadedItemEntity(id = "m1", mediaId = "m1", title = "Safari", type = "movie", downloadStatus = "COMPLETED", progressPercent = 100)
        val watchlist = mutableStateListOf(WatchlistItemEntity(id = "w1", title = "Bongo Star"))
        val played = mutableListOf<DownloadedItemEntity>()
        val sectionState = androidx.compose.runtime.mutableStateOf(LibrarySectionTab.DOWNLOADS)
        show {
            NeliplayLibraryScreen(
                sectionState.value, { sectionState.value = it }, listOf(done), emptyMap(), setOf("m1"), emptySet(), watchlist, emptyList(),
                true, false, "", {}, {}, {}, {}, {}, { played += it }, {}, {}, {}, {}, { watchlist.remove(it) }, {}, {}, {},
                rememberLazyListState()
            )
        }
        rule.onNodeWithText("Safari").assertIsDisplayed()
        rule.onNodeWithTag("play_m1").performClick()
        assertEquals(listOf(done), played)
        // Its options sheet saves it to the phone; with no file behind it the manager's reason shows.
        rule.onNodeWithTag("options_m1").performClick()
        rule.onNodeWithTag("download_save_to_phone").performClick()
        rule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() != null }
        rule.waitForIdle()
        rule.onNodeWithTag("download_save_to_phone").assertDoesNotExist()

        rule.onNodeWithTag("library_tab_my_list").performClick()
        rule.onNodeWithTag("remove_my_list_w1").performClick()
        rule.waitForIdle()
        assertTrue(watchlist.isEmpty())
        rule.onNodeWithText("Bongo Star").assertDoesNotExist()
    }

    @Test
    fun aDownloadTakesTheRenditionOfTheChosenQualityAndItsRowShowsIt() {
        lateinit var model: NeliViewModel
        rule.runOnUiThread { model = ViewModelProvider(rule.activity)[NeliViewModel::class.java] }
        val master = "https://cdn-edge.example/vod/multi/master.m3u8"
        model.downloadMedia(MediaContent(id = "multi", title = "Safari HD", type = "movie", streamUrl = master), DownloadQualityOption.HD_720P)
        show {
            val downloads by model.downloads.collectAsState()
            NeliplayLibraryScreen(
                LibrarySectionTab.DOWNLOADS, {}, downloads, emptyMap(), emptySet(), emptySet(), emptyList(), emptyList(),
                false, false, "", {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
                rememberLazyListState()
            )
        }
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("movie · 720p HD · COMPLETED · 100%").fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(StandIns.streamHostRequestHeaders("/vod/multi/720p/index.m3u8"))
        assertNull(StandIns.streamHostRequestHeaders("/vod/multi/360p/index.m3u8"))
        assertNull(StandIns.streamHostRequestHeaders("/vod/multi/1080p/index.m3u8"))
    }

    @Test
    fun aQueuedDownloadIsPausedFromItsLibraryRow() {
        // Both download slots are taken, so the new download waits in the queue with no progress.
        var held = 0
        while (OfflineDownloadManager.multiDownloadSemaphore.tryAcquire()) held++
        try {
            show { HomeScreen(onChannelSelected = {}) }
            ViewModelProvider(rule.activity)[NeliViewModel::class.java]
                .startDownload(MediaContent(id = "queued", title = "Safari Queue", type = "movie", streamUrl = "https://cdn-edge.example/files/sample.mp4"))
            rule.onNodeWithTag("nav_tab_library").performClick()
            rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasTestTag("pause_queued")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("pause_queued").performClick()
            rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasTestTag("retry_queued")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            repeat(held) { OfflineDownloadManager.multiDownloadSemaphore.release() }
        }
    }

    @Test
    fun theDownloadPopupsWatchLeavesSearchForTheLibrarysDownloads() {
        show { HomeScreen(onChannelSelected = {}) }
        rule.onNodeWithTag("home_search_button").performClick()
        ViewModelProvider(rule.activity)[NeliViewModel::class.java]
            .startDownload(MediaContent(id = "popup", title = "Safari Popup", type = "movie", streamUrl = "https://cdn-edge.example/files/sample.mp4"))
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(hasTestTag("download_completed_watch_btn")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("download_completed_watch_btn").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("library_screen").assertIsDisplayed()
        rule.onNodeWithTag("download_popup").assertIsDisplayed()
    }

    @Test
    fun librarySeriesEpisodesOpenAsAFolderThatExportsToThePhone() {
        val file = java.io.File(context.filesDir, "e1.mp4").apply { writeBytes(ByteArray(70_000)) }
        val e2 = DownloadedItemEntity(id = "e2", mediaId = "s1", title = "Bongo • S1E2", type = "series", downloadStatus = "COMPLETED", localFilePath = "/gone.mp4")
        val e1 = DownloadedItemEntity(id = "e1", mediaId = "s1", title = "Bongo • S1E1", type = "series", downloadStatus = "COMPLETED", localFilePath = file.path)
        val movie = DownloadedItemEntity(id = "m1", mediaId = "m1", title = "Safari", type = "movie", downloadStatus = "COMPLETED")
        val played = mutableListOf<DownloadedItemEntity>()
        show {
            NeliplayLibraryScreen(
                LibrarySectionTab.DOWNLOADS, {}, listOf(e2, movie, e1), emptyMap(), emptySet(), emptySet(), emptyList(), emptyList(),
                false, false, "", {}, {}, {}, {}, {}, { played += it }, {}, {}, {}, {}, {}, {}, {}, {},
                rememberLazyListState()
            )
        }
        // The episodes sit in their series' folder, the film keeps its own row.
        rule.onNodeWithTag("play_m1").assertIsDisplayed()
        rule.onNodeWithTag("play_e1").assertDoesNotExist()
        rule.onNodeWithText("S01E01 – S01E02").assertIsDisplayed()
        rule.onNodeWithTag("download_series_folder_s1").performClick()
        rule.onNodeWithText("S01E01 · S01E01").assertIsDisplayed()
        rule.onNodeWithTag("play_e1").performClick()
        assertEquals(listOf(e1), played)
        rule.onNodeWithTag("series_export_s1").performClick()
        // The export reports its progress through the main looper, which waitUntil alone does not run.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Saved 1 episode(s) to Movies/NeliPlay Movies/Bongo"))
        rule.onNodeWithTag("series_folder_back").performClick()
        rule.onNodeWithTag("download_series_folder_s1").assertIsDisplayed()
    }

    @Test
    fun libraryMoreShowsMyRatingsAndPlaysOrDownloadsCatalogueTitles() {
        val safari = MediaContent(id = "m1", title = "Safari")
        val bahari = MediaContent(id = "m2", title = "Bahari")
        val done = DownloadedItemEntity(id = "m1", mediaId = "m1", title = "Safari", type = "movie", downloadStatus = "COMPLETED")
        NeliWatchProgressManager.saveUserRating(context, "m1", "Safari", 4)
        val played = mutableListOf<DownloadedItemEntity>()
        val requested = mutableListOf<MediaContent>()
        val opened = mutableListOf<MediaContent>()
        show {
            NeliplayLibraryScreen(
                LibrarySectionTab.MORE, {}, listOf(done), emptyMap(), setOf("m1"), emptySet(), emptyList(), listOf(safari, bahari),
                false, false, "", {}, { requested += it }, {}, {}, {}, { played += it }, {}, {}, {}, {}, {}, { opened += it }, {}, {},
                rememberLazyListState()
            )
        }
        rule.onAllNodesWithText("Safari")[0].performClick()
        assertEquals(listOf(safari), opened)
        rule.onNodeWithTag("quick_download_btn_m1").performClick()
        rule.onNodeWithTag("library_screen").performScrollToNode(hasTestTag("quick_download_btn_m2"))
        rule.onNodeWithTag("quick_download_btn_m2").performClick()
        assertEquals(listOf(done), played)
        assertEquals(listOf(bahari), requested)
    }

    @Test
    fun accountScreenEditsTheDisplayNameAndSignsOut() {
        val names = mutableListOf<String>()
        var signedOut = false
        show {
            NeliplayMovieAccountScreen(
                UserAccountEntity(uid = "u1", realName = "Asha", email = "asha@example.com"), "", false, null, emptyList(), 0, false, false, "",
                {}, { signedOut = true }, {}, { _, _ -> }, {}, {}, { names += it }, {}
            )
        }
        rule.onNodeWithTag("account_edit_name").performClick()
        rule.onNodeWithTag("account_name_input").performTextReplacement("Asha Juma")
        rule.onNodeWithTag("account_name_save").performClick()
        assertEquals(listOf("Asha Juma"), names)
        rule.onNodeWithTag("account_sign_out").performClick()
        assertTrue(signedOut)
    }

    @Test
    fun accountContactPageOpensTheWebsite() {
        show {
            NeliplayMovieAccountScreen(
                null, "", false, null, emptyList(), 0, false, false, "", {}, {}, {}, { _, _ -> }, {}, {}, {}, {}
            )
        }
        rule.onNodeWithTag("account_screen").performScrollToNode(hasTestTag("account_info_contact_us"))
        rule.onNodeWithTag("account_info_contact_us").performClick()
        rule.onNodeWithTag("account_info_page").performScrollToNode(hasText("Open videohub.example"))
        rule.onNodeWithText("Open videohub.example").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://videohub.example"), listOf(opened.action, opened.dataString))
    }

    @Test
    fun premiumPageRefusesANumberOutsideTanzania() {
        show { NeliNewPremiumScreen(null, {}) }
        rule.onNodeWithTag("premium_phone_input").performTextReplacement("12345")
        rule.onNodeWithTag("premium_pay_button").performClick()
        rule.onNodeWithText("Weka namba sahihi ya Tanzania (mf. 0712345678).").assertIsDisplayed()
        assertFalse(NeliSubscriptionManager.subscriptionState.value.isPending)
    }

    // The pending card opens once the push's answer has reached the page, which may be a moment
    // after the subscription state shows the pending order.
    private fun scrollPremiumPageTo(tag: String): Boolean =
        runCatching { rule.onNodeWithTag("premium_screen").performScrollToNode(hasTestTag(tag)) }.isSuccess

    // Here the test's unconfined effect dispatcher writes the push's answer on the IO thread, and a
    // frame drawn between those writes can leave the page's list on the plan step; switching to
    // "Nimeshalipa" and back, as a user may, draws it again.
    private fun scrollPremiumPageToThePendingCard(tag: String): Boolean = scrollPremiumPageTo(tag) || runCatching {
        rule.onNodeWithTag("premium_mode_paid").performClick()
        rule.onNodeWithTag("premium_mode_pay").performClick()
    }.isSuccess && scrollPremiumPageTo(tag)

    // Pays for the chosen plan from the premium page, as the test marks the order paid, and confirms it.
    private fun payAndConfirmOnThePremiumPage(phone: String) {
        rule.onNodeWithTag("premium_phone_input").performTextReplacement(phone)
        rule.onNodeWithTag("premium_pay_button").performClick()
        rule.waitUntil(30_000) { NeliSubscriptionManager.subscriptionState.value.pendingPhone == "255" + phone.drop(1) }
        StandIns.markHarakaPayOrderPaid(NeliSubscriptionManager.subscriptionState.value.pendingOrderId)
        rule.waitUntil(30_000) { scrollPremiumPageToThePendingCard("premium_verify_button") }
        rule.onNodeWithTag("premium_verify_button").performClick()
    }

    @Test
    fun premiumPageResumesThePendingLockedChannelOnceItsOrderIsPaid() {
        val resumed = mutableListOf<LiveChannel>()
        val locked = LiveChannel(id = "sports1", name = "Sports 1")
        show { NeliNewPremiumScreen(null, {}, pendingChannelToResume = locked, onPaymentCompletedContinueWatching = { resumed += locked }) }
        payAndConfirmOnThePremiumPage("0687000111")
        rule.waitUntil(30_000) { resumed.isNotEmpty() }
        assertEquals(listOf(locked), resumed)
        assertTrue(NeliSubscriptionManager.isPremiumMemberActive(context))
    }

    @Test
    fun aGuestWhoPaidOpensTheAccountTabFromThePremiumPage() {
        show { HomeScreen(onChannelSelected = {}, initialShowPremium = true) }
        payAndConfirmOnThePremiumPage("0687000222")
        // No account is signed in, so the paid VIP asks for one.
        rule.waitUntil(30_000) { NeliSubscriptionManager.subscriptionState.value.requiresPostPaymentAuth }
        rule.waitUntil(30_000) { scrollPremiumPageTo("premium_open_account_tab") }
        rule.onNodeWithTag("premium_open_account_tab").performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag("account_screen")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("premium_screen").assertDoesNotExist()
    }

    @Test
    fun premiumPageSendsTheUssdPushAndShowsThePendingState() {
        show { NeliNewPremiumScreen(null, {}) }
        rule.onNodeWithTag("premium_phone_input").performTextReplacement("0712345678")
        rule.onNodeWithTag("premium_pay_button").performClick()
        rule.waitUntil(30_000) { NeliSubscriptionManager.subscriptionState.value.isPending }
        // The typed number's field may have scrolled the page past the card that now opens above it.
        rule.waitUntil(30_000) { scrollPremiumPageToThePendingCard("premium_pending") }
        rule.onNodeWithTag("premium_pending").assertIsDisplayed()
        assertEquals("255712345678", NeliSubscriptionManager.subscriptionState.value.pendingPhone)
        // The stand-in answers unpaid: no premium until the order is verified.
        assertFalse(NeliSubscriptionManager.isPremiumMemberActive(context))
    }

    // A tall phone screen, so the whole plan step fits inside the dialog.
    @Config(qualifiers = "w411dp-h1200dp")
    @Test
    fun quickPayOpensAtThePlanStepForALockedChannel() {
        show { LockedChannelQuickPayPopup(LiveChannel(id = "sports1", name = "Sports 1"), null, {}, {}) }
        rule.onNodeWithTag("quick_pay_step_select_plan").assertIsDisplayed()
    }

    // A 320dp-wide phone: on a wider screen Robolectric measures the dialog window at the preferred
    // dialog width (320dp) and at the screen width in turn, and the phone step's field (280dp wide
    // plus the card's padding) needs more than 320dp, so its layout never settles.
    @Config(qualifiers = "w320dp-h1200dp")
    @Test
    fun quickPaySendsTheUssdPushForTheChosenPlan() {
        show { LockedChannelQuickPayPopup(LiveChannel(id = "sports1", name = "Sports 1"), null, {}, {}) }
        rule.onNodeWithTag("quick_pay_plan_3000").performClick()
        rule.onNodeWithTag("quick_pay_proceed_to_phone_button").performClick()
        rule.onNodeWithTag("quick_pay_phone_input").performTextReplacement("0712345678")
        rule.onNodeWithTag("quick_pay_confirm_send_ussd_button").performClick()
        rule.waitUntil(30_000) { NeliSubscriptionManager.subscriptionState.value.isPending }
        rule.onNodeWithTag("payment_verification_popup").assertIsDisplayed()
        assertEquals("255712345678", NeliSubscriptionManager.subscriptionState.value.pendingPhone)
        assertEquals("WEEKLY", NeliSubscriptionManager.subscriptionState.value.pendingPlanId)
        // A re-check of the unpaid order says so and leaves the user free.
        rule.onNodeWithTag("payment_popup_refresh_button").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Malipo bado hayajasoma", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(NeliSubscriptionManager.isPremiumMemberActive(context))
    }

    @Test
    fun adminPanelHidesAChannelFromTheChannelList() {
        runBlocking { ChannelRepository.refreshLiveChannels() }
        show { NeliFullAdminScreen(onBack = {}) }
        rule.onNodeWithTag("full_admin_screen").performScrollToNode(hasTestTag("admin_hide_sports1"))
        rule.onNodeWithTag("admin_hide_sports1").performClick()
        try {
            assertFalse(ChannelRepository.getPrioritizedAllChannels().any { it.id == "sports1" })
        } finally {
            NeliAdminManager.applyCloudChannelLocks(context, false, emptySet(), emptySet())
        }
    }

    @Test
    fun adminPanelAddsAChannelThatUsersListAndPlay() {
        show { NeliFullAdminScreen(onBack = {}) }
        rule.onNodeWithTag("full_admin_screen").performScrollToNode(hasTestTag("admin_new_channel_name"))
        rule.onNodeWithTag("admin_new_channel_name").performTextInput("Neli Arena HD")
        rule.onNodeWithTag("admin_new_channel_stream_url").performTextInput("https://cdn-edge.example/vod/sample/index.m3u8")
        rule.onNodeWithTag("admin_new_channel_description").performTextInput("Mechi za leo")
        rule.onNodeWithTag("full_admin_screen").performScrollToNode(hasTestTag("admin_add_channel"))
        rule.onNodeWithTag("admin_add_channel").performClick()
        val added = ChannelRepository.getPrioritizedAllChannels().single { it.name == "Neli Arena HD" }
        assertEquals("Mechi za leo", added.description)
        // Every other device gets it from the Realtime Database's channels node.
        val client = OkHttpClient()
        fun stored() = client.newCall(Request.Builder().url("https://sample-project-rtdb.example/channels/${added.id}.json").build())
            .execute().use { it.body!!.string() }
        rule.waitUntil(30_000) { stored() != "null" }
        assertEquals(added.streamUrl, JSONObject(stored()).getString("streamUrl"))
        // A user's player plays it.
        val controller = LivePlayerController(context)
        try {
            controller.playChannel(added)
            rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); controller.uiState.value == PlayerUiState.Ready }
        } finally {
            controller.release()
        }
    }

    @Test
    fun adminPanelLocksAChannelForFreeUsers() {
        runBlocking { ChannelRepository.refreshLiveChannels() }
        NeliAdminManager.applyCloudChannelLocks(context, false, emptySet(), emptySet())
        show { NeliFullAdminScreen(onBack = {}) }
        rule.onNodeWithTag("full_admin_screen").performScrollToNode(hasTestTag("admin_lock_sports1"))
        rule.onNodeWithTag("admin_lock_sports1").performClick()
        rule.waitForIdle()
        assertTrue(NeliAdminManager.isChannelLockedForUser("sports1"))
        rule.onNodeWithTag("admin_lock_sports1").assertIsOn()
        NeliAdminManager.applyCloudChannelLocks(context, false, emptySet(), emptySet())
    }

    @Test
    fun theAdminsAzamSwitchLocksTheAzamChannelsOfAPairedTvsCastGrid() {
        runBlocking { ChannelRepository.refreshLiveChannels() }
        // The TV opens the session its QR code shows and the phone pairs with it.
        val client = OkHttpClient()
        val sessionId = StandIns.openCastReceiverSession("tv-living-room")
        runBlocking { NeliCastManager.pairScanToCastSession(sessionId) }
        fun storedLocks() = client.newCall(Request.Builder().url("https://sample-project-rtdb.example/config/channels_lock.json").build())
            .execute().use { JSONObject(it.body!!.string()) }

        show { NeliFullAdminScreen(onBack = {}) }
        rule.onNodeWithTag("admin_lock_all_azam").performClick()
        try {
            // Every device gets it from the Realtime Database, as the lock-all switch.
            rule.waitUntil(30_000) { storedLocks().optBoolean("lockAllAzam") }
            show { NeliCastModalSheet(ChannelRepository.getPrioritizedAllChannels(), null, {}, {}, {}) }
            val azamOne = hasTestTag("scan_to_cast_grid_item_azam-one")
            assertTrue(rule.onAllNodes(hasText("Pay to Watch") and hasAnyAncestor(azamOne), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
            rule.onNodeWithTag("scan_to_cast_grid_item_tbc1").assertDoesNotExist()
        } finally {
            show { NeliFullAdminScreen(onBack = {}) }
            rule.onNodeWithTag("admin_lock_all_azam").performClick()
            rule.waitUntil(30_000) { !storedLocks().optBoolean("lockAllAzam") }
            NeliCastManager.disconnectScanToCast()
        }
    }
}
