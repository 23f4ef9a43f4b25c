/*
 * Suspends until the given scale animatable reaches 1.04, slightly above normal size.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateExitScale(exitScale: Animatable<Float, AnimationVector1D>) {
    // Eases from the current value, cancelling any animation already running on this animatable.
    exitScale.animateTo(
        targetValue = 1.04f,
        animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing)
    )
}
