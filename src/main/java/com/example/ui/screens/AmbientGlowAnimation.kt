/*
 * Fades the ambient glow from its current value to full opacity over 900 ms with fast-out-slow-in
 * easing. The caller stays suspended until the fade finishes or is cancelled.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateAmbientGlow(ambientGlowAlpha: Animatable<Float, AnimationVector1D>) {
    ambientGlowAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 900, easing = FastOutSlowInEasing),
    )
}
