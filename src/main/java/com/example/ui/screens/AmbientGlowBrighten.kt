/*
 * Animates the glow alpha from wherever it is to 1 over 900 ms; starting at the fade-in's 0.72, it
 * covers the remaining 0.28.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// ── AMBIENT GLOW BRIGHTEN ─────────────────────────────────────────────────────

internal suspend fun AmbientGlowBrighten(ambientGlowAlpha: Animatable<Float, AnimationVector1D>) {
    ambientGlowAlpha.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
}
