/*
 * Drives loading progress to 1 over 4550 ms with linear easing, so progress grows evenly with
 * time. Starting from 0, it reads 0.5 at 2275 ms.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateLoadingProgress(loadingProgress: Animatable<Float, AnimationVector1D>) {
    loadingProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 4550, easing = LinearEasing),
    )
}
