/*
 * Clears the subtle stall indicator at once, and while buffering after playback has started, shows
 * it after 2_800 ms on TV or 2_200 ms elsewhere.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.player.PlayerUiState

import kotlinx.coroutines.delay

internal suspend fun monitorStallIndicator(
    isTvPlayerDevice: Boolean,
    hasStartedPlayingForChannel: MutableState<Boolean>,
    uiState: State<PlayerUiState>,
    showSubtleStallIndicator: MutableState<Boolean>,
) {
    if (!hasStartedPlayingForChannel.value || uiState.value !is PlayerUiState.Buffering) {
        showSubtleStallIndicator.value = false
    } else {
        showSubtleStallIndicator.value = false
        // If the calling coroutine is cancelled during this wait, the flag is never set.
        delay(if (isTvPlayerDevice) 2_800L else 2_200L)
        showSubtleStallIndicator.value = true
    }
}
