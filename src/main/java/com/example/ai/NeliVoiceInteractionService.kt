/*
 * Voice interaction service that prepares the assistant's memory store once the system reports the
 * service ready.
 */
package com.example.ai

import android.service.voice.VoiceInteractionService

class NeliVoiceInteractionService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        NeliAiMemoryStore.initialize(applicationContext)
    }

    override fun onShutdown() {
        super.onShutdown()
    }
}
