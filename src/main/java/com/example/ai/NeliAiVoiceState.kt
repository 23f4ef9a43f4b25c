/*
 * Defines the voice assistant's states. Listening, Thinking and Speaking are the active ones,
 * which bring up the floating ball and caption bubble.
 */
package com.example.ai

sealed interface NeliAiVoiceState {
    data object Idle : NeliAiVoiceState
    data object HandsFreeStandby : NeliAiVoiceState
    data class Notice(val message: String) : NeliAiVoiceState
    data class Listening(
        val rmsDb: Float = 0f,
        val partialText: String = ""
    ) : NeliAiVoiceState
    data object Thinking : NeliAiVoiceState
    data class Speaking(
        val text: String,
        val beatAmplitude: Float = 0.6f
    ) : NeliAiVoiceState
}
