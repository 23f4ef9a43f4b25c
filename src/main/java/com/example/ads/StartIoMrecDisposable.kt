/*
 * Hides the medium rectangle and empties its shared one-element holder when the effect is
 * disposed.
 */
package com.example.ads

import androidx.compose.runtime.DisposableEffectResult

@Suppress("DEPRECATION")
internal class StartIoMrecDisposable(
    private val mrecHolder: Array<com.startapp.sdk.ads.banner.Mrec?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception is swallowed; a throw from hideBanner skips clearing the slot.
        runCatching {
            mrecHolder[0]?.hideBanner()
            mrecHolder[0] = null
        }
    }
}
