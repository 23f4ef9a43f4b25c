/*
 * Sets the started-playing flag once the player state is Ready; this function never clears it back
 * to false.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.player.PlayerUiState

internal suspend fun markPlayingWhenReady(
    uiState: State<PlayerUiState>,
    hasStartedPlayingForChannel: MutableState<Boolean>,
) {
    if (uiState.value is PlayerUiState.Ready) {
        hasStartedPlayingForChannel.value = true
    }
}
