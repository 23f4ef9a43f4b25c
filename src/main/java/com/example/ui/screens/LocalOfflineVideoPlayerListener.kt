/*
 * Mirrors player callbacks into Compose state: whether playback is running and whether the video
 * is portrait, so recomposition follows the player.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class LocalOfflineVideoPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val isVerticalVideoState: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero-sized reports mean the size is unknown, so they are skipped and the previous
        // orientation value stays.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Square video counts as landscape: 1080x1920 is portrait, 1080x1080 is not.
            val isPortrait = videoSize.height > videoSize.width
            isVerticalVideoState.value = isPortrait
        }
    }
}
