/*
 * Maps Start.io medium rectangle load results onto a shared Compose boolean that composables read
 * to decide on failure handling.
 */
package com.example.ads

import androidx.compose.runtime.MutableState

/**
 * Tracks success/failure of the Start.io Medium Rectangle.
 */
@Suppress("DEPRECATION")
internal class StartIoMrecListener(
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
