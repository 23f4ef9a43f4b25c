/*
 * Cleans up a composition's player on dispose by detaching the listener, then freeing the player.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposableEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: LocalOfflineVideoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the listener first stops it from updating Compose state; after release the
        // player cannot be used again.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
