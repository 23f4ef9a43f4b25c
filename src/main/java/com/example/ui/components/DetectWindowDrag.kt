/*
 * Moves the window by each drag step with both offsets clamped, then calls the snap callback once
 * the drag ends.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectWindowDrag(
    snapToNearestEdgeOrCorner: () -> Unit,
    maxOffsetX: Float,
    maxOffsetY: Float,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    // The upper limits run 12 and 72 past the bounds and are floored to the minimums so coerceIn
    // cannot throw; a maxOffsetY of -100 pins y at 24.
    detectDragGestures(
        onDragEnd = { snapToNearestEdgeOrCorner() },
        onDrag = { change, dragAmount ->
            change.consume()
            offsetX.floatValue =
                (offsetX.floatValue + dragAmount.x).coerceIn(
                    minimumValue = 0f,
                    maximumValue = (maxOffsetX + 12f).coerceAtLeast(0f)
                )
            offsetY.floatValue =
                (offsetY.floatValue + dragAmount.y).coerceIn(
                    minimumValue = 24f,
                    maximumValue = (maxOffsetY + 72f).coerceAtLeast(24f)
                )
        }
    )
}
