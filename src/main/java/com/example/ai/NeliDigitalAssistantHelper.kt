/*
 * Sends the user to Android's assistant setup screens and wakes Neli AI when a system trigger
 * fires. Each settings helper tries a list of intents from the most specific to the most general
 * and stops at the first one that launches. wakeNeliAiFromSystemTrigger first wakes the screen. It
 * then uses the overlay service when that is allowed, or else opens MainActivity with a flag
 * asking it to start voice input.
 */
package com.example.ai

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.example.MainActivity

object NeliDigitalAssistantHelper {
    /**
     * The app counts as the default if either secure setting contains its package name, ignoring
     * case. Any exception while reading the settings gives false.
     */
    fun isNeliDefaultDigitalAssistant(context: Context): Boolean {
        return runCatching {
            val assistant = Settings.Secure.getString(context.contentResolver, "assistant").orEmpty()
            val voiceInteraction = Settings.Secure.getString(context.contentResolver, "voice_interaction_service").orEmpty()
            val packageName = context.packageName
            assistant.contains(packageName, ignoreCase = true) ||
                voiceInteraction.contains(packageName, ignoreCase = true)
        }.getOrDefault(false)
    }

    fun openDigitalAssistantSettings(context: Context) {
        val intents = listOf(
            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        // firstOrNull is used only for its short-circuit, and its result is discarded. If
        // startActivity throws, for example when no screen handles the action, the error is
        // swallowed and the next intent is tried. NEW_TASK is added because the context may not be
        // an Activity.
        intents.firstOrNull { launch ->
            runCatching {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launch)
            }.isSuccess
        }
    }

    fun openPowerButtonGestureSettings(context: Context) {
        // Gesture screens come first. If neither launches, the same fallback chain as
        // openDigitalAssistantSettings follows.
        val intents = listOf(
            Intent("android.settings.ASSIST_GESTURE_SETTINGS"),
            Intent("android.settings.GESTURE_SETTINGS"),
            Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        intents.firstOrNull { launch ->
            runCatching {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launch)
            }.isSuccess
        }
    }

    fun wakeNeliAiFromSystemTrigger(context: Context) {
        wakeScreenBriefly(context)
        val onTvForeground = NeliAiSystemOverlayService.isNeliTvInForeground()
        // The overlay is used only when the TV screen is not in front and overlay permission is
        // granted. The early return stops MainActivity from also being opened.
        if (!onTvForeground && Settings.canDrawOverlays(context)) {
            NeliAiSystemOverlayService.start(context, true)
            return
        }
        runCatching {
            val launch = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP lets a MainActivity that is already running get the
                // intent, instead of a new copy being stacked.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                putExtra("neli_ai_start_voice_from_assist", true)
            }
            context.startActivity(launch)
        }
    }

    @Suppress("DEPRECATION")
    private fun wakeScreenBriefly(context: Context) {
        runCatching {
            // This does nothing when the screen is already interactive.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            if (powerManager.isInteractive) return
            val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP
            powerManager.newWakeLock(flags, "NeliTv:NeliAiPowerWake").apply {
                // The timeout releases the wake lock by itself after 4 seconds, so no release call
                // is needed.
                acquire(4_000L)
            }
        }
    }
}
