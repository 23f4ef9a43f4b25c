/*
 * Suspends while the glow alpha animates from its current value to 0.72 over 820 ms, returning
 * only once that target is reached.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// ── AMBIENT GLOW FADE IN ──────────────────────────────────────────────────────

internal suspend fun AmbientGlowFadeIn(ambientGlowAlpha: Animatable<Float, AnimationVector1D>) {
    ambientGlowAlpha.animateTo(0.72f, tween(820, easing = FastOutSlowInEasing))
}
