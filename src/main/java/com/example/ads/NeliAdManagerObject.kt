/*
 * NeliAdManager: starts the Start.io SDK once, preloads the native ads the sponsored cards show,
 * and shows the full-screen ads: the app-open ad (once per process), the ad before a channel or
 * title opens and the rewarded ad before a download. No ads for subscribers, ad-free accounts,
 * admin sessions, on a TV or offline. The completion of an ad before a channel or a download always
 * runs when no ad shows, so the channel still opens and the download still queues.
 */
package com.example.ads

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.example.data.NeliAdminManager
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.ui.tv.NeliTvDetector
import com.startapp.sdk.ads.nativead.NativeAdDetails
import com.startapp.sdk.ads.nativead.NativeAdPreferences
import com.startapp.sdk.ads.nativead.StartAppNativeAd
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NeliAdManager {
    /** The app's id in the Start.io portal, set for a release build. */
    private const val START_IO_APP_ID = "YOUR_START_IO_APP_ID"
    private const val NATIVE_ADS_PER_LOAD = 3

    private val _isSdkReady = MutableStateFlow(false)
    val isSdkReady: StateFlow<Boolean> = _isSdkReady.asStateFlow()

    private val _nativeAdsList = MutableStateFlow<List<NativeAdDetails>>(emptyList())
    val nativeAdsList: StateFlow<List<NativeAdDetails>> = _nativeAdsList.asStateFlow()

    private var isInitStarted = false
    private var isNativeLoadRunning = false
    private var hasShownAppOpenAd = false

    /** Robolectric reports this fingerprint; the ad composables then leave the SDK's views out. */
    val isRunningInRobolectricTest: Boolean = Build.FINGERPRINT == "robolectric"

    /** Starts the SDK once, without its return ads; isSdkReady turns true when it is ready. */
    fun initialize(context: Context) {
        if (isInitStarted) return
        isInitStarted = true
        StartAppSDK.initParams(context, START_IO_APP_ID)
            .setReturnAdsEnabled(false)
            .setCallback { _isSdkReady.value = true }
            .init()
    }

    /** Ads only for a free user who is not an admin, on a phone or tablet. */
    fun isAdsAllowed(context: Context): Boolean {
        val state = NeliSubscriptionManager.subscriptionState.value
        return !state.isActiveNow() &&
            !NeliFreeForeverAccountsManager.isAdFreeVipEmail(state.linkedUserEmail) &&
            !NeliAdminManager.isAdminSessionActive.value &&
            !NeliTvDetector.isTelevision(context)
    }

    @Suppress("DEPRECATION")
    fun isDeviceOnline(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivity?.activeNetworkInfo?.isConnected == true
    }

    /** Loads a few native ads into nativeAdsList unless a load runs or some are already there. */
    fun preloadNativeAds(context: Context) {
        if (isNativeLoadRunning || _nativeAdsList.value.isNotEmpty()) return
        isNativeLoadRunning = true
        val nativeAd = StartAppNativeAd(context)
        nativeAd.loadAd(
            NativeAdPreferences().setAdsNumber(NATIVE_ADS_PER_LOAD).setAutoBitmapDownload(false),
            object : AdEventListener {
                override fun onReceiveAd(ad: Ad?) {
                    _nativeAdsList.value = nativeAd.nativeAds.toList()
                    isNativeLoadRunning = false
                }

                override fun onFailedToReceiveAd(ad: Ad?) {
                    isNativeLoadRunning = false
                }
            }
        )
    }

    /** At most one app-open ad per process; nothing happens when ads are not allowed. */
    fun showAppOpenAdIfAvailable(activity: Activity) {
        if (hasShownAppOpenAd || !isAdsAllowed(activity) || !isDeviceOnline(activity)) return
        hasShownAppOpenAd = true
        loadAndShow(activity, StartAppAd(activity), StartAppAd.AdMode.AUTOMATIC, onClosed = {}, onNoAd = {})
    }

    /** An interstitial before channel or title [id] opens; [onComplete] runs when it closes or none shows. */
    fun showChannelOpeningAd(activity: Activity, title: String, id: String, onComplete: () -> Unit) {
        if (!isAdsAllowed(activity) || !isDeviceOnline(activity)) {
            onComplete()
            return
        }
        loadAndShow(activity, StartAppAd(activity), StartAppAd.AdMode.AUTOMATIC, onClosed = onComplete, onNoAd = onComplete)
    }

    /**
     * A rewarded video before a download: [onRewarded] runs when the video is watched to its end,
     * or when no ad shows. Closing the video early earns nothing.
     */
    fun showDownloadRewardedAd(activity: Activity, onRewarded: () -> Unit) {
        if (!isAdsAllowed(activity) || !isDeviceOnline(activity)) {
            onRewarded()
            return
        }
        val ad = StartAppAd(activity)
        ad.setVideoListener { onRewarded() }
        loadAndShow(activity, ad, StartAppAd.AdMode.REWARDED_VIDEO, onClosed = {}, onNoAd = onRewarded)
    }

    private fun loadAndShow(activity: Activity, ad: StartAppAd, mode: StartAppAd.AdMode, onClosed: () -> Unit, onNoAd: () -> Unit) {
        initialize(activity.applicationContext)
        ad.loadAd(mode, object : AdEventListener {
            override fun onReceiveAd(loaded: Ad?) {
                ad.showAd(object : AdDisplayListener {
                    override fun adHidden(shown: Ad?) = onClosed()
                    override fun adDisplayed(shown: Ad?) = Unit
                    override fun adClicked(shown: Ad?) = Unit
                    override fun adNotDisplayed(shown: Ad?) = onNoAd()
                })
            }

            override fun onFailedToReceiveAd(failed: Ad?) = onNoAd()
        })
    }
}
