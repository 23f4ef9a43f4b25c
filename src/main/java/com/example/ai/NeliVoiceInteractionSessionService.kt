/*
 * The system calls this service for each voice interaction request, and it returns a fresh session
 * bound to this service context.
 */
package com.example.ai

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class NeliVoiceInteractionSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        return NeliVoiceInteractionSession(this)
    }
}
