package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

// ── LOGO SLIDE IN ─────────────────────────────────────────────────────────────

internal suspend fun LogoSlideIn(
    logoSlideProgress: Animatable<Float, AnimationVector1D>,
    slideEase: CubicBezierEasing
) {
    // Slides the logo into frame using the slide easing
    logoSlideProgress.animateTo(1f, tween(780, easing = slideEase))
}
