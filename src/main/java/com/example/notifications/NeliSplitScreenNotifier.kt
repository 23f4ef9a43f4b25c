/*
 * Keeps a shared flag that drives a "split-screen not supported" notice and checks whether the
 * device supports multi-window. Showing the notice sets the flag to true and schedules a
 * main-thread runnable that resets it after 3 seconds. Dismissing cancels that runnable and resets
 * the flag at once. The single dismissRunnable field lets each new show call cancel the previous
 * timer.
 */
package com.example.notifications

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper

import java.lang.reflect.Method

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Centralized, reusable split-screen / multi-window helper for Neli TV.
 *
 * Features:
 * - Detects whether split-screen / multi-window is supported
 * - Emits a shared [isUnsupportedNoticeVisible] flow for UI overlays/toasts
 * - Provides a simple toast-style auto-dismiss for the "not supported" notice
 */
object NeliSplitScreenNotifier {

    private val _isUnsupportedNoticeVisible = MutableStateFlow(false)
    val isUnsupportedNoticeVisible: StateFlow<Boolean> =
        _isUnsupportedNoticeVisible.asStateFlow()

    /**
     * Created when the object is first used, so every dismiss timer runs on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var dismissRunnable: Runnable? = null

    /**
     * Returns true if the current device/OS supports multi-window /
     * split-screen.
     *
     * Uses reflection into [ActivityManager]; if the check cannot be
     * made, support is assumed.
     */
    fun isSplitScreenSupported(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // The method is looked up as a static method that takes a Context, which is why invoke
            // gets a null receiver. If the method is missing, the lookup throws and the answer is
            // true.
            val method: Method = ActivityManager::class.java.getMethod(
                "supportsMultiWindow",
                Context::class.java
            )
            // A null or non-Boolean result also counts as supported.
            method.invoke(null, context) as? Boolean ?: true
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * Call when the user tries to enter split-screen but it is NOT supported.
     *
     * Shows the shared unsupported notice state (for in-app UI),
     * shows the overlay toast when a Context is given,
     * and auto-dismisses after 3 seconds.
     */
    fun showUnsupportedSplitScreenToast(
        context: Context? = null
    ) {
        // Cancelling the pending timer first means repeated calls restart the full 3 seconds, so
        // an older timer cannot hide the newer notice early.
        dismissRunnable?.let { mainHandler.removeCallbacks(it) }
        _isUnsupportedNoticeVisible.value = true
        dismissRunnable = Runnable {
            _isUnsupportedNoticeVisible.value = false
        }
        mainHandler.postDelayed(dismissRunnable!!, 3000)

        // Show the overlay toast when a Context is available.
        try {
            context?.let {
                NeliFloatingOverlayService.showSplitScreenOverlayToast(it)
            }
        } catch (_: Throwable) {
            // Harmless fallback — the in-app flow still works.
        }
    }

    /** Dismiss immediately. */
    fun dismiss() {
        dismissRunnable?.let { mainHandler.removeCallbacks(it) }
        _isUnsupportedNoticeVisible.value = false
    }
}
