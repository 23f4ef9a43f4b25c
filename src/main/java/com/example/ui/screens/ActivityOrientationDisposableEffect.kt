/*
 * Resets the activity's requested orientation when its effect leaves the composition, choosing
 * landscape, sensor rotation or portrait by device type. It does nothing when the activity is
 * null, finishing or destroyed. Any exception from reading configuration or setting orientation is
 * swallowed.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class ActivityOrientationDisposableEffect(
    private val activity: Activity?,
    private val context: Context,
    private val isTvDevice: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Restore orientation: landscape on TV, free rotation on tablets, portrait otherwise
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            try {
                val smallestScreenWidthDp = context.resources.configuration.smallestScreenWidthDp
                // A smallest width of 600dp or more counts as a tablet, so 599dp is treated as a
                // phone.
                val isTablet = smallestScreenWidthDp >= 600
                activity.requestedOrientation =
                    when {
                        // The TV check comes before the width check, so a TV reporting 960dp still
                        // gets landscape.
                        isTvDevice -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        isTablet -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
            } catch (_: Exception) {
                // Ignore exceptions
            }
        }
    }
}
