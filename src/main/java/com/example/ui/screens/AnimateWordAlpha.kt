/*
 * Waits 160 ms, then fades the given alpha to fully opaque over 360 ms, and returns only once the
 * fade ends.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateWordAlpha(wordAlpha: Animatable<Float, AnimationVector1D>) {
    // If the calling coroutine is cancelled during this wait, the fade never starts.
    delay(160)
    wordAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(360, easing = FastOutSlowInEasing)
    )
}
