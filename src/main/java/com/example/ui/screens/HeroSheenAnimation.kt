/*
 * Sweeps a sheen progress value linearly to 1.35 over 950 ms, with no lead delay.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Because the target lies beyond 1, a sweep that starts from 0 passes 1 at about 704 ms (950 ÷
 * 1.35) and keeps moving for the remaining time.
 */
private suspend fun heroSheenAnimation(
    heroSheenProgress: Animatable<Float, AnimationVector1D>
) {
                // Hero word sheen sweep
                heroSheenProgress.animateTo(
                    targetValue = 1.35f,
                    animationSpec = tween(
                        durationMillis = 950,
                        easing = LinearEasing
                    )
                )
}
