/*
 * Carries one brightness or volume gesture reading; triggerToken defaults to the creation time in
 * nanoseconds.
 */
package com.example.ui.components

import kotlin.math.roundToInt

data class GestureControlFeedback(
    val type: GestureControlType,
    val level: Float,
    val isDragging: Boolean = false,
    val triggerToken: Long = System.nanoTime()
) {
    /**
     * Clamps level to 0..1 first, so 1.3 reads as 100.
     */
    val percentage: Int
        get() = (level.coerceIn(0f, 1f) * 100f).roundToInt().coerceIn(0, 100)
}
