/*
 * Maps Start.io inline banner load results onto a shared Compose boolean, so composables reading
 * it recompose on failure or success.
 */
package com.example.ads

import androidx.compose.runtime.MutableState

/**
 * Tracks success/failure of the inline Start.io banner.
 */
@Suppress("DEPRECATION")
internal class StartIoBannerListener(
    private val isFailedDelegate: MutableState<Boolean>,
) : com.startapp.sdk.ads.banner.BannerListener {
    override fun onReceiveAd(bannerView: android.view.View?) {
        // A later successful load clears an earlier failure flag.
        isFailedDelegate.value = false
    }

    override fun onFailedToReceiveAd(bannerView: android.view.View?) {
        isFailedDelegate.value = true
    }

    /**
     * Clicks and impressions leave the state unchanged.
     */
    override fun onClick(bannerView: android.view.View?) = Unit

    override fun onImpression(bannerView: android.view.View?) = Unit
}
