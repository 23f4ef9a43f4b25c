/*
 * Resizes the window from a corner drag, clamping the width and updating a size label on each
 * step.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.detectCornerResize(
    density: Density,
    minPipWidthDp: Float,
    maxPipWidthDp: Float,
    pipWidthDp: MutableFloatState,
    resizeFeedbackText: MutableState<String?>
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Vertical movement counts at 0.8: 10 px right plus 10 px down at density 2 adds 9 dp.
        val delta = density.run { (dragAmount.x + (dragAmount.y * 0.8f)).toDp().value }
        pipWidthDp.floatValue = (pipWidthDp.floatValue + delta).coerceIn(minPipWidthDp, maxPipWidthDp)
        // The percentage is relative to the minimum width, so 150 dp over a 100 dp minimum shows
        // 150%.
        resizeFeedbackText.value = "PiP Size: ${((pipWidthDp.floatValue / minPipWidthDp) * 100f).roundToInt()}%"
    }
}
