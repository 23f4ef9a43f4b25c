/*
 * Scales the logo in two steps, one after the other, after a 100 ms pause. It grows to 1.05 with
 * the supplied easing, then settles back to 1. It finishes 980 ms after the call (100 + 560 +
 * 320).
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateLogoScale(logoScale: Animatable<Float, AnimationVector1D>, easeOut: CubicBezierEasing) {
    kotlinx.coroutines.delay(100)
    // Overshoot slightly, then settle back to the resting scale.
    logoScale.animateTo(
        targetValue = 1.05f,
        animationSpec = tween(durationMillis = 560, easing = easeOut),
    )
    // Starts only once the overshoot has reached 1.05, because animateTo suspends until its target
    // is reached.
    logoScale.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing),
    )
}
