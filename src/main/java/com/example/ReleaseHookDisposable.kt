/*
 * Clears the global release-playback callback when the owning disposable effect is disposed.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseHookDisposable : DisposableEffectResult {
    override fun dispose() {
        NeliPlaybackReleaseHook.onReleaseActivePlayback = null
    }
}
