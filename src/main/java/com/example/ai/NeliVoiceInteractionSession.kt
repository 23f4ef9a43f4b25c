/*
 * When shown, this session wakes the assistant through the system-trigger helper, then hides
 * itself immediately, so no session window stays visible.
 */
package com.example.ai

import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

class NeliVoiceInteractionSession(context: Context) : VoiceInteractionSession(context) {

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        NeliDigitalAssistantHelper.wakeNeliAiFromSystemTrigger(context)
        hide()
    }
}
