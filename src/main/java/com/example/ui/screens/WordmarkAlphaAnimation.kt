/*
 * Fades the wordmark in after a 620 ms pause, the same pause as the wordmark offset animation. The
 * 520 ms fast-out-slow-in fade ends 1140 ms after the call.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateWordmarkAlpha(wordmarkAlpha: Animatable<Float, AnimationVector1D>) {
    kotlinx.coroutines.delay(620)
    wordmarkAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing),
    )
}
