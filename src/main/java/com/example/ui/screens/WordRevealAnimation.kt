/*
 * Waits 160 ms and then slides a word-reveal value to 1 over 880 ms on the caller's easing curve.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun wordRevealAnimation(
    wordRevealProgress: Animatable<Float, AnimationVector1D>,
    slideEase: CubicBezierEasing
) {
                // The 160 ms pause and the tween run in sequence, so the call suspends for about
                // 1040 ms in total.
                delay(160)
                wordRevealProgress.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 880,
                        easing = slideEase
                    )
                )
}
