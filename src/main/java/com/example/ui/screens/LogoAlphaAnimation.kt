/*
 * Fades the logo in after a 100 ms pause, using a 520 ms fast-out-slow-in tween. The fade ends 620
 * ms after the call, the same moment both wordmark animations' delays run out.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    kotlinx.coroutines.delay(100)
    logoAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing),
    )
}
