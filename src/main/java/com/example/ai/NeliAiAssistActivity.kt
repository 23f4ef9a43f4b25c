/*
 * Activity finishes inside onCreate, so it shows no screen. Opened by the system's assist entry
 * it wakes Neli AI; opened with EXTRA_WAKE_SCREEN_ONLY it only brings the screen forward.
 */
package com.example.ai

import android.app.Activity
import android.os.Bundle

/**
 * Activity that wakes Neli AI, unless it only wakes the screen, and closes itself as soon as it is
 * created.
 */
class NeliAiAssistActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!intent.getBooleanExtra(EXTRA_WAKE_SCREEN_ONLY, false)) {
            NeliDigitalAssistantHelper.wakeNeliAiFromSystemTrigger(this)
        }
        // finish comes after super.onCreate, which an Activity must call first.
        finish()
    }

    companion object {
        const val EXTRA_START_NELI_AI_VOICE = "neli_ai_start_voice_from_assist"
        const val EXTRA_WAKE_SCREEN_ONLY = "neli_ai_wake_screen_only"
    }
}
