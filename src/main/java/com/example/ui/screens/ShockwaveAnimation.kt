/*
 * Plays the shockwave from its current progress to 1 over 950 ms with the caller's easing, after a
 * 320 ms pause. It ends 1270 ms after the call.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun animateShockwave(shockwaveProgress: Animatable<Float, AnimationVector1D>, easeOut: CubicBezierEasing) {
    kotlinx.coroutines.delay(320)
    shockwaveProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 950, easing = easeOut),
    )
}
