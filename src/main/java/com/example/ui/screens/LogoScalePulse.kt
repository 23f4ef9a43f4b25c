/*
 * Delays 80 ms, then pushes the logo scale past its resting size to 1.06 and settles it back to 1,
 * a pulse of about 920 ms overall.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// ── LOGO SCALE PULSE ──────────────────────────────────────────────────────────

internal suspend fun LogoScalePulse(
    logoScale: Animatable<Float, AnimationVector1D>,
    cinemaEaseOut: CubicBezierEasing
) {
    delay(80)
    logoScale.animateTo(1.06f, tween(560, easing = cinemaEaseOut))
    // Starts only after the overshoot completes, because animateTo suspends until done.
    logoScale.animateTo(1f,    tween(280, easing = FastOutSlowInEasing))
}
