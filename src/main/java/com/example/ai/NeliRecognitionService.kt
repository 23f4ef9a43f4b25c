/*
 * Answers every listen request by waking Neli AI, then sending ready, end of speech and no match,
 * so the caller's recognition session ends without results. Callback failures are swallowed. Stop
 * only signals end of speech, and cancel does nothing.
 */
package com.example.ai

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService

/**
 * Speech recognizer entry point: wakes Neli AI, then immediately reports no match to the caller.
 * Used when the system binds a speech recognizer for assist or voice input.
 */
class NeliRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        NeliDigitalAssistantHelper.wakeNeliAiFromSystemTrigger(applicationContext)
        runCatching {
            listener?.readyForSpeech(Bundle())
            listener?.endOfSpeech()
            listener?.error(android.speech.SpeechRecognizer.ERROR_NO_MATCH)
        }
    }

    override fun onStopListening(listener: Callback?) {
        runCatching { listener?.endOfSpeech() }
    }

    override fun onCancel(listener: Callback?) = Unit
}
