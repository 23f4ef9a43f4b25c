/*
 * Fades a tagline alpha in after a fixed pause, suspending until fully opaque.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

internal suspend fun animateTaglineIn(taglineAlpha: Animatable<Float, AnimationVector1D>) {
    // Cancelling the calling coroutine during this 1050 ms wait skips the fade entirely.
    delay(1050)
    taglineAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing)
    )
}
