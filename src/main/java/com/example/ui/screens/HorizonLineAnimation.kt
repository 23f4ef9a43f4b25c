/*
 * Waits 620 ms and then draws a horizon-line progress value to 1 over 740 ms on the supplied
 * easing; the call returns about 1360 ms after it starts.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun horizonLineAnimation(
    horizonLineProgress: Animatable<Float, AnimationVector1D>,
    slideEase: CubicBezierEasing
) {
                // This wait is 80 ms longer than the 540 ms neon delay, so if both start together
                // the line begins after ignition is underway.
                delay(620)
                // Horizon line draws across
                horizonLineProgress.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 740,
                        easing = slideEase
                    )
                )
}
