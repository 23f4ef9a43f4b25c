/*
 * Meant to run in a coroutine. After a fixed wait it checks the voice state and the three prompt
 * states and clears the glow flag only if all of them are idle.
 */
package com.example.ai

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

// Hides the edge glow after a short pause unless the assistant is busy or a prompt is still shown
suspend fun resetEdgeGlowWhenIdle(
    controllerRef: Ref.ObjectRef<NeliAiVoiceController>,
    suggestedMoviesForPicker: androidx.compose.runtime.MutableState<List<com.example.model.MediaContent>>,
    movieInfoTarget: androidx.compose.runtime.MutableState<com.example.model.MediaContent?>,
    lockedChannelPrompt: androidx.compose.runtime.MutableState<com.example.model.LiveChannel?>,
    isEdgeGlowVisible: androidx.compose.runtime.MutableState<Boolean>
) {
    // Wait is 1400 ms, and cancelling the calling coroutine here skips the check.
    delay(1400)
    // Read after the delay so the current controller is used, and a null element gives a null
    // state, which counts as idle.
    val voiceController = controllerRef.element
    val state = voiceController?.voiceState?.value
    if (
        state !is NeliAiVoiceState.Listening &&
        state !is NeliAiVoiceState.Thinking &&
        state !is NeliAiVoiceState.Speaking &&
        suggestedMoviesForPicker.value.isEmpty() &&
        movieInfoTarget.value == null &&
        lockedChannelPrompt.value == null
    ) {
        isEdgeGlowVisible.value = false
    }
}
