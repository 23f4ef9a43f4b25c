/*
 * Restores an activity's requested orientation when one was recorded, then shows the system bars
 * again; any exception thrown along the way is swallowed.
 */
package com.example.ui.screens

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class RestoreOrientationRunnable(private val originalOrientation: Int?, private val activity: android.app.Activity) : Runnable {
    override fun run() {
        try {
            originalOrientation?.let {
                // Assigns only when the value differs, so an unchanged orientation issues no new
                // request.
                if (activity.requestedOrientation != it) activity.requestedOrientation = it
            }
            // Make sure system bars go back to normal (bring them back)
                WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
                    show(WindowInsetsCompat.Type.systemBars())
                }
        } catch (t: Throwable) {
        }
    }
}
