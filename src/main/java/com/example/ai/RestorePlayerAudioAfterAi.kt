/*
 * Gives the player back its sound after an assistant window: the volume saved before the mute
 * (at least half) returns only if the assistant muted it, and the player is told the AI is done.
 */
package com.example.ai

import androidx.compose.runtime.MutableState
import com.example.player.LivePlayerController

fun restorePlayerAudioAfterAi(
    playerController: LivePlayerController?,
    onAiActiveInPlayerChanged: (Boolean) -> Unit,
    isPlayerMutedForAi: MutableState<Boolean>,
    previousPlayerVolume: MutableState<Float>
) {
    if (isPlayerMutedForAi.value) {
        isPlayerMutedForAi.value = false
        playerController?.setVolume(previousPlayerVolume.value.coerceAtLeast(0.5f))
    }
    onAiActiveInPlayerChanged(false)
}
