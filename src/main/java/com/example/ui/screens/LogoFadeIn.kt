/*
 * Waits 80 ms, then fades the logo alpha to fully opaque over 520 ms, so the call suspends for
 * roughly 600 ms in total.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// ── LOGO FADE IN ──────────────────────────────────────────────────────────────

internal suspend fun LogoFadeIn(logoAlpha: Animatable<Float, AnimationVector1D>) {
    delay(80)
    logoAlpha.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
}
