/*
 * After a 160 ms pause, scales a word up to 1.03 and then back to 1, giving a brief
 * overshoot-and-settle pulse.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun wordGrowAnimation(
    wordGrowScale: Animatable<Float, AnimationVector1D>,
    cinemaEaseOut: CubicBezierEasing
) {
                // This 160 ms lead is the same as the word-reveal delay, so if both are launched
                // together the pulse starts with the reveal. The two animateTo calls run one after
                // the other in this coroutine, so the whole pulse takes about 1140 ms and the
                // settle phase always starts from 1.03.
                delay(160)
                // Grow phase: scale up slightly
                wordGrowScale.animateTo(
                    targetValue = 1.03f,
                    animationSpec = tween(
                        durationMillis = 700,
                        easing = cinemaEaseOut
                    )
                )
                // Settle back to normal size
                wordGrowScale.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 280,
                        easing = FastOutSlowInEasing
                    )
                )
}
