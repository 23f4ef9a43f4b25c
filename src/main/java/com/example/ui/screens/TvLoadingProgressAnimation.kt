/*
 * Suspends while a loading-progress Animatable moves linearly to 1 over 4.5 seconds; starting from
 * 0 it reads 0.5 at 2250 ms, and the caller resumes only once it reaches 1.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun tvLoadingProgressAnimation(
    tvLoadingProgress: Animatable<Float, AnimationVector1D>
) {
                tvLoadingProgress.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 4500,
                        easing = LinearEasing
                    )
                )
}
