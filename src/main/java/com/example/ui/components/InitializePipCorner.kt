/*
 * Places the picture-in-picture window at the far corner once both bounds are positive and marks
 * it initialized; every other call only clamps the offsets.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun initializePipCorner(
    maxOffsetX: Float,
    maxOffsetY: Float,
    hasInitializedCorner: MutableState<Boolean>,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    if (!hasInitializedCorner.value && maxOffsetX > 0f && maxOffsetY > 0f) {
        // First time valid bounds are known: place the window at the far corner.
        offsetX.floatValue = maxOffsetX
        offsetY.floatValue = maxOffsetY
        hasInitializedCorner.value = true
    } else {
        // Keep the window inside the current bounds, using a non-negative upper bound.
        offsetX.floatValue = offsetX.floatValue.coerceIn(8f, maxOffsetX.coerceAtLeast(8f))
        offsetY.floatValue = offsetY.floatValue.coerceIn(48f, maxOffsetY.coerceAtLeast(48f))
    }
}
