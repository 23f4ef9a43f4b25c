package com.example.data

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.model.LiveChannel
import com.example.player.TokenManager
import com.example.standins.StandIns
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Admin locks and announcements from the cloud config, the dashboard numbers and in-app updates. */
@RunWith(RobolectricTestRunner::class)
class AdminAndUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun freeUser() {
        StandIns.start()
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
    }

    @Test
    fun lockedChannelIsLockedForAFreeUserAndNotForAPremiumOne() {
        // As the Realtime Database listener hands over config/channels_lock.
        NeliAdminManager.applyCloudChannelLocks(context, false, setOf("sports1"), setOf("old"))
        assertEquals(setOf("sports1"), NeliAdminManager.lockedChannelIds.value)
        assertEquals(setOf("old"), NeliAdminManager.hiddenChannelIds.value)
        val sports = LiveChannel(id = "sports1", name = "Sports One")
        assertTrue(NeliAdminManager.isChannelLockedForUser(sports.id, sports))
        assertFalse(NeliAdminManager.isChannelLockedForUser(sports.id, sports, isPremiumActive = true))
        assertFalse(NeliAdminManager.isChannelLockedForUser("news1"))

        NeliSubscriptionManager.restoreSubscriptionFromCloud(
            context, PremiumSubscriptionState(isVerified = true, expiresAtMs = System.currentTimeMillis() + 60_000)
        )
        assertFalse(NeliAdminManager.isChannelLockedForUser(sports.id, sports))

        NeliAdminManager.applyCloudChannelLocks(context, true, emptySet(), emptySet())
        assertTrue(NeliAdminManager.isChannelLocked("news1"))
        NeliAdminManager.mergeCloudLockedChannels(context, setOf("movies1"))
        assertTrue("movies1" in NeliAdminManager.lockedChannelIds.value)
    }

    @Test
    fun lockAndAnnouncementWrittenToTheRealtimeDatabaseReachTheFlows() {
        NeliFirebaseSyncManager.initialize(context)
        // First the REST read of the stand-in's config (rtdb.json): Sports One locked, its notice.
        val deadline = System.currentTimeMillis() + 30_000
        while (NeliAdminManager.activeAdminSms.value?.message != "Sports One is for VIP members." && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertTrue(NeliAdminManager.isChannelLockedForUser("sports1"))

        // Then the admin writes new values and the listeners hand them over.
        val rtdb = FirebaseDatabase.getInstance(NeliFirebaseSyncManager.RTDB_URL)
        rtdb.getReference("config/channels_lock").setValue(mapOf("lockAll" to false, "lockedIds" to listOf("kids1"), "hiddenIds" to listOf("old1")))
        rtdb.getReference("config/admin_notification").setValue(mapOf("id" to "n2", "message" to "Kids One sasa ni VIP.", "placement" to "TOP_BAR"))
        ShadowLooper.idleMainLooper()
        assertTrue(NeliAdminManager.isChannelLockedForUser("kids1"))
        assertFalse(NeliAdminManager.isChannelLockedForUser("sports1"))
        assertEquals(setOf("old1"), NeliAdminManager.hiddenChannelIds.value)
        assertEquals("Kids One sasa ni VIP.", NeliAdminManager.activeAdminSms.value?.message)
        assertEquals(AdminBannerPlacement.TOP_BAR, NeliAdminManager.adminBannerPlacement.value)

        rtdb.getReference("config/admin_notification").setValue(null)
        ShadowLooper.idleMainLooper()
        assertEquals(null, NeliAdminManager.activeAdminSms.value)
    }

    @Test
    fun aChannelAddedToTheRealtimeDatabaseJoinsTheUsersChannelList() {
        NeliFirebaseSyncManager.initialize(context)
        // As the database hands another device the channel the admin panel wrote.
        FirebaseDatabase.getInstance(NeliFirebaseSyncManager.RTDB_URL).getReference("channels/custom_arena").setValue(
            mapOf("name" to "Neli Arena HD", "streamUrl" to "https://cdn-edge.example/vod/sample/index.m3u8", "logoUrl" to "", "description" to "Mechi za leo")
        )
        ShadowLooper.idleMainLooper()
        val added = ChannelRepository.getPrioritizedAllChannels().single { it.id == "custom_arena" }
        assertEquals(listOf("Neli Arena HD", "Mechi za leo"), listOf(added.name, added.description))
    }

    @Test
    fun aCdnTokenWrittenToTheRealtimeDatabaseReachesThePlayersHeaders() {
        NeliFirebaseSyncManager.initialize(context)
        // A fresh token of the CDN token service, which the admin writes to the database.
        val token = OkHttpClient().newCall(Request.Builder().url("https://api.streamzone.fun/api/cdn-token?force=true").build())
            .execute().use { JSONObject(it.body!!.string()).getString("token") }
        val ref = FirebaseDatabase.getInstance(NeliFirebaseSyncManager.RTDB_URL).getReference("config/azam_token")
        ref.setValue(mapOf("token" to token))
        try {
            ShadowLooper.idleMainLooper()
            assertEquals(mapOf("Authorization" to "Bearer $token"), TokenManager.buildExoPlayerHeaders("https://cdn-edge.example/live/eds/tbc1/index.m3u8"))
        } finally {
            ref.setValue(null)
        }
    }

    @Test
    fun announcementWithPushIsPostedOnceAsASystemNotification() {
        NeliFirebaseSyncManager.initialize(context)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val shade = shadowOf(manager)
        val notice = FirebaseDatabase.getInstance(NeliFirebaseSyncManager.RTDB_URL).getReference("config/admin_notification")
        notice.setValue(mapOf("id" to "n3", "message" to "Banner only.", "sendPush" to false))
        ShadowLooper.idleMainLooper()
        assertEquals(0, shade.size())

        notice.setValue(mapOf("id" to "n4", "message" to "Yanga vs Simba LIVE", "sendPush" to true, "timestamp" to 1L))
        ShadowLooper.idleMainLooper()
        val posted = shade.allNotifications.single()
        assertEquals("Yanga vs Simba LIVE", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

        // The same announcement handed over again (re-saved, or after a restart) is not posted again.
        manager.cancelAll()
        notice.setValue(mapOf("id" to "n4", "message" to "Yanga vs Simba LIVE", "sendPush" to true, "timestamp" to 2L))
        ShadowLooper.idleMainLooper()
        assertEquals("Yanga vs Simba LIVE", NeliAdminManager.activeAdminSms.value?.message)
        assertEquals(0, shade.size())
    }

    @Test
    fun announcementAndReleaseOfTheWebBackendConfigReachTheFlows() = runBlocking {
        NeliAppUpdateManager.checkForUpdates(context, true)
        val sms = NeliAdminManager.activeAdminSms.value!!
        assertEquals("Karibu! New channels were added this week.", sms.message)
        assertEquals(AdminBannerPlacement.BELOW_SLIDER, NeliAdminManager.adminBannerPlacement.value)
        // The backend offers 2.5, the version installed here.
        assertEquals("2.5", NeliAppUpdateManager.releaseInfo.value.latestVersion)
        assertFalse(NeliAppUpdateManager.releaseInfo.value.isNewUpdateAvailable())

        // The popup's Update fetches the config's apkUrl and hands the package to the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        NeliAppUpdateManager.startInAppUpdateDownload(context)
        val app = shadowOf(context as Application)
        val deadline = System.currentTimeMillis() + 30_000
        while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        assertEquals("application/vnd.android.package-archive", app.nextStartedActivity?.type)
    }

    @Test
    fun cloudUpdateNewerThanTheAppIsOffered() {
        NeliAppUpdateManager.applyCloudUpdateInfo("2.4", "https://github.com/example-owner/Nelitv/releases/tag/v2.4", "", false)
        assertFalse(NeliAppUpdateManager.releaseInfo.value.isNewUpdateAvailable())
        // 2.10 is newer than 2.5 part by part, though not as text.
        NeliAppUpdateManager.applyCloudUpdateInfo("2.10", "https://github.com/example-owner/Nelitv/releases/tag/v2.10", "Fixes", true)
        assertTrue(NeliAppUpdateManager.releaseInfo.value.isNewUpdateAvailable())
        assertTrue(NeliAppUpdateManager.isUpdatePopupVisible.value)
        assertEquals(
            "https://github.com/example-owner/Nelitv/releases/download/v2.10/Nelitv.apk",
            NeliAppUpdateManager.resolveDirectApkBinaryUrl(NeliAppUpdateManager.releaseInfo.value.apkDownloadUrl, "v2.10")
        )
    }

    @Test
    fun confirmedPaymentAndWatchedChannelReachTheAdminSnapshot() = runBlocking {
        NeliRealtimeAnalyticsManager.pushConfirmedTransactionToCloud(HarakaPayTransactionRecord("HP-OLD", "255754000111", 1000, "DAILY", 1_000L))
        NeliRealtimeAnalyticsManager.pushConfirmedTransactionToCloud(HarakaPayTransactionRecord("HP-NEW", "255684000222", 3000, "WEEKLY", 2_000L))
        NeliRealtimeAnalyticsManager.updateCurrentDeviceWatching(context, LiveChannel(id = "sports1", name = "Sports One"))
        val deadline = System.currentTimeMillis() + 30_000
        while (NeliRealtimeAnalyticsManager.channelWatchStats.value.none { it.isCurrentDeviceWatching } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        NeliRealtimeAnalyticsManager.refreshRealtimeSnapshot(context, true)
        val watched = NeliRealtimeAnalyticsManager.channelWatchStats.value.single { it.channelId == "sports1" }
        assertTrue(watched.isCurrentDeviceWatching)
        val orders = NeliRealtimeAnalyticsManager.transactions.value.map { it.orderId }
        assertTrue(orders.indexOf("HP-NEW") < orders.indexOf("HP-OLD"))
        val networks = NeliRealtimeAnalyticsManager.networkStats.value.map { it.networkName }
        assertTrue("M-Pesa" in networks && "Airtel Money" in networks)
    }
}
