/*
 * Slides the wordmark from whatever offset the Animatable holds to its resting offset of 0. It
 * waits 620 ms, then moves over 560 ms with the caller's easing.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun animateWordmarkOffsetY(wordmarkOffsetY: Animatable<Float, AnimationVector1D>, easeOut: CubicBezierEasing) {
    kotlinx.coroutines.delay(620)
    wordmarkOffsetY.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 560, easing = easeOut),
    )
}
