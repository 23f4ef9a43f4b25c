/*
 * Hides the banner and empties its one-element holder, an array both the banner's creator and this
 * disposable share.
 */
package com.example.ads

import androidx.compose.runtime.DisposableEffectResult

/**
 * Hides and releases the Start.io `Banner` when the host composable leaves composition.
 */
@Suppress("DEPRECATION")
internal class StartIoBannerDisposable(
    private val bannerHolder: Array<com.startapp.sdk.ads.banner.Banner?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching keeps disposal from throwing; if hideBanner throws, the slot stays set.
        runCatching {
            bannerHolder[0]?.hideBanner()
            bannerHolder[0] = null
        }
    }
}
