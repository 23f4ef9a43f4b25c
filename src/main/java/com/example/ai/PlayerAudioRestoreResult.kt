/*
 * Cleanup object for a Compose DisposableEffect. When the effect leaves composition, it restores
 * the player audio that was muted for the assistant and releases the voice controller.
 */
package com.example.ai

import androidx.compose.runtime.DisposableEffectResult
import com.example.player.LivePlayerController

class PlayerAudioRestoreResult(
    private val voiceController: NeliAiVoiceController,
    private val playerController: LivePlayerController?,
    private val onAiActiveInPlayerChanged: (Boolean) -> Unit,
    private val isPlayerMutedForAi: androidx.compose.runtime.MutableState<Boolean>,
    private val previousPlayerVolume: androidx.compose.runtime.MutableState<Float>
) : DisposableEffectResult {
    override fun dispose() {
        restorePlayerAudioAfterAi(
            playerController,
            onAiActiveInPlayerChanged,
            isPlayerMutedForAi,
            previousPlayerVolume
        )
        // Released last, after the restore step has used the shared mute and volume state.
        voiceController.release()
    }
}
