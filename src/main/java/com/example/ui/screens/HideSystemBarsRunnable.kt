/*
 * Resets the decor view's scroll and vertical offset, then hides the status and navigation bars in
 * a mode where a swipe shows them briefly. Exceptions are ignored.
 */
package com.example.ui.screens

import android.view.Window
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class HideSystemBarsRunnable(
    private val window: Window,
    private val insetsController: WindowInsetsControllerCompat?
) : Runnable {
    override fun run() {
        try {
            window.decorView.scrollTo(0, 0)
            window.decorView.translationY = 0f
            // With no insets controller, only the view reset above takes effect.
            insetsController?.apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            }
        } catch (e: Exception) {
            // Ignore
        }
    }
}
