/*
 * Releases the shared live player controller and empties its Compose state slot when the owning
 * disposable effect is disposed.
 */
package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.player.LivePlayerController

internal class SharedPlayerDisposable(
    private val sharedPlayerControllerDelegate: MutableState<LivePlayerController?>,
) : DisposableEffectResult {
    override fun dispose() {
        sharedPlayerControllerDelegate.value?.release()
        // Clearing after release keeps later readers from reaching a released controller.
        sharedPlayerControllerDelegate.value = null
    }
}
