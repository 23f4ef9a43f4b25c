/*
 * Waits 260 ms, then drives the shockwave progress to 1 over 740 ms with the supplied easing,
 * finishing about one second after the call.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// ── SHOCKWAVE EXPAND ──────────────────────────────────────────────────────────

internal suspend fun ShockwaveExpand(
    shockwaveProgress: Animatable<Float, AnimationVector1D>,
    cinemaEaseOut: CubicBezierEasing
) {
    delay(260)
    shockwaveProgress.animateTo(1f, tween(740, easing = cinemaEaseOut))
}
