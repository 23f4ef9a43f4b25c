/*
 * Holds back 540 ms, then brings a neon-ignition value to 1 over 560 ms, so the glow is complete
 * about 1100 ms after the call.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun tvNeonIgnitionAnimation(
    tvNeonIgnition: Animatable<Float, AnimationVector1D>
) {
                // Neon ignites after a short delay
                delay(540)
                // FastOutSlowIn puts most of the rise early, so the neon flares quickly and then
                // eases into full brightness.
                tvNeonIgnition.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 560,
                        easing = FastOutSlowInEasing
                    )
                )
}
