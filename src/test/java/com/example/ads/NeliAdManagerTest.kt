/*
 * Ads through NeliAdManager as the screens call it, with the ad service filling
 * nothing: the SDK starts once, native slots stay empty, the app-open ad passes quietly, and the
 * ads before a channel and before a download still hand over to the channel and the download. No
 * ads for subscribers, ad-free accounts or on a TV.
 */
package com.example.ads

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import com.example.data.AuthRepository
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.data.PremiumSubscriptionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NeliAdManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun freeUser() {
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
    }

    @Test
    fun sdkStartsAndUnfilledAdsStillOpenTheChannelAndQueueTheDownload() {
        assertTrue(NeliAdManager.isAdsAllowed(activity) && NeliAdManager.isDeviceOnline(activity))
        NeliAdManager.initialize(context)
        assertTrue(NeliAdManager.isSdkReady.value)
        NeliAdManager.preloadNativeAds(context)
        assertEquals(emptyList<Any>(), NeliAdManager.nativeAdsList.value)
        NeliAdManager.showAppOpenAdIfAvailable(activity)

        var opened = 0
        NeliAdManager.showChannelOpeningAd(activity, "Sports One", "sports1") { opened++ }
        var queued = 0
        NeliAdManager.showDownloadRewardedAd(activity) { queued++ }
        assertEquals(1 to 1, opened to queued)
    }

    @Test
    fun subscribersAndAdFreeAccountsGetNoAds() {
        NeliSubscriptionManager.restoreSubscriptionFromCloud(
            context, PremiumSubscriptionState(isVerified = true, expiresAtMs = System.currentTimeMillis() + 60_000)
        )
        assertFalse(NeliAdManager.isAdsAllowed(activity))
        var opened = 0
        NeliAdManager.showChannelOpeningAd(activity, "Sports One", "sports1") { opened++ }
        assertEquals(1, opened)

        // Expired: ads again.
        NeliSubscriptionManager.restoreSubscriptionFromCloud(
            context, PremiumSubscriptionState(isVerified = true, expiresAtMs = System.currentTimeMillis() - 1)
        )
        assertTrue(NeliAdManager.isAdsAllowed(activity))

        // A free-forever VIP account of the registry watches without ads.
        StandIns.start()
        runBlocking {
            AuthRepository.send("PUT", "${AuthRepository.RTDB_URL}/free_forever_accounts/ads_vip.json", """{"email":"adsvip@mail.tz","maxDevices":2}""")
            NeliFreeForeverAccountsManager.syncAllAccountsFromCloud(context)
        }
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState(linkedUserEmail = "adsvip@mail.tz"))
        assertFalse(NeliAdManager.isAdsAllowed(activity))
    }

    @Test
    @Config(qualifiers = "television")
    fun noAdsOnATelevision() {
        assertFalse(NeliAdManager.isAdsAllowed(activity))
    }
}
