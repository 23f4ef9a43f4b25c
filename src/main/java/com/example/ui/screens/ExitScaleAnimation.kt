/*
 * Suspends while an exit-scale value grows to 1.045 over 500 ms.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun exitScaleAnimation(
    exitScale: Animatable<Float, AnimationVector1D>
) {
                // From a scale of 1 this is a 4.5% enlargement, and FastOutSlowIn makes most of
                // that growth happen early in the 500 ms.
                exitScale.animateTo(
                    targetValue = 1.045f,
                    animationSpec = tween(
                        durationMillis = 500,
                        easing = FastOutSlowInEasing
                    )
                )
}
