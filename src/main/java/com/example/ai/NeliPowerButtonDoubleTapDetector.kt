/*
 * Screen on/off broadcasts pass their elapsed-realtime time into recordToggleAndCheckDoubleTap.
 * That method keeps its count and timestamps in fields between calls. register and unregister are
 * both guarded by isRegistered, so calling either twice does nothing. The counting logic takes the
 * time as a parameter, so it can be driven directly.
 */
package com.example.ai

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock

/**
 * Detects two rapid power-button presses (screen off/on toggles) and invokes the callback.
 * Only runs when [NeliAiMemoryStore.isPowerButtonWakeEnabled] is true.
 */
class NeliPowerButtonDoubleTapDetector(
    private val onDoubleTapDetected: () -> Unit
) {
    private var isRegistered = false
    /**
     * Zero means no toggle has been recorded yet.
     */
    private var lastPowerToggleElapsedMs = 0L
    private var toggleCountInWindow = 0
    private var lastTriggerElapsedMs = 0L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            if (action != Intent.ACTION_SCREEN_OFF && action != Intent.ACTION_SCREEN_ON) {
                return
            }
            // The preference is read on every event, so changing it takes effect without
            // registering again.
            if (!NeliAiMemoryStore.isPowerButtonWakeEnabled.value) return
            val now = SystemClock.elapsedRealtime()
            if (recordToggleAndCheckDoubleTap(now)) {
                onDoubleTapDetected()
            }
        }
    }

    fun register(context: Context) {
        if (isRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // If registration throws, isRegistered stays false, so a later register call tries again.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            isRegistered = true
        }
    }

    fun unregister(context: Context) {
        if (!isRegistered) return
        runCatching { context.unregisterReceiver(receiver) }
        isRegistered = false
    }

    internal fun recordToggleAndCheckDoubleTap(nowElapsedMs: Long): Boolean {
        // During the cooldown, toggles are dropped without even being recorded.
        if (nowElapsedMs - lastTriggerElapsedMs < COOLDOWN_MS) return false

        val lastToggle = lastPowerToggleElapsedMs
        if (lastToggle > 0L) {
            val gap = nowElapsedMs - lastToggle
            // Example: toggles at 10000 and 10600 give a gap of 600, which is inside 80..1350, so
            // the count reaches 2. A gap of 50 or of 2000 resets the count to 1, and that toggle
            // starts a new pair.
            if (gap in MIN_GAP_MS..DOUBLE_TAP_WINDOW_MS) {
                toggleCountInWindow++
            } else {
                toggleCountInWindow = 1
            }
        } else {
            toggleCountInWindow = 1
        }
        lastPowerToggleElapsedMs = nowElapsedMs

        // After a trigger at 10600, every toggle is ignored until 13100. The next one after that
        // has a gap over 1350 from 10600, so it counts as a first toggle.
        return if (toggleCountInWindow >= 2) {
            toggleCountInWindow = 0
            lastTriggerElapsedMs = nowElapsedMs
            true
        } else {
            false
        }
    }

    companion object {
        const val MIN_GAP_MS = 80L
        const val DOUBLE_TAP_WINDOW_MS = 1_350L
        const val COOLDOWN_MS = 2_500L
    }
}
