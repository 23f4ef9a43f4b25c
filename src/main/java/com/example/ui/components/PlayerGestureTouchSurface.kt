/*
 * The player's full-size touch layer: a single tap toggles the controls, a double tap reports its
 * zone (left rewinds, middle toggles, right forwards) with the tap's place, and a vertical drag on
 * the left half sets brightness and on the right half volume, reported step by step with the
 * layer's height so the caller can turn it into a level. While a double tap's feedback is shown,
 * its zone lights up.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlayerGestureTouchSurface(
    isVerticalVideo: Boolean,
    feedback: DoubleTapSeekFeedback?,
    onSingleTapOutsideControl: () -> Unit,
    onDoubleTapAction: (DoubleTapZone, Float, Float) -> Unit,
    onDragStart: (GestureControlType) -> Unit,
    onDrag: (GestureControlType, Float, Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture detectors outlive recompositions, so they read the newest callbacks.
    val singleTap by rememberUpdatedState(onSingleTapOutsideControl)
    val doubleTap by rememberUpdatedState(onDoubleTapAction)
    val dragStart by rememberUpdatedState(onDragStart)
    val drag by rememberUpdatedState(onDrag)
    val dragEnd by rememberUpdatedState(onDragEnd)
    // The last shown feedback keeps its half and label while the highlight fades out.
    var shownFeedback by remember { mutableStateOf(feedback) }
    if (feedback != null && feedback.zone != DoubleTapZone.CENTER_TOGGLE) shownFeedback = feedback
    Box(
        modifier = modifier
            .testTag("player_gesture_surface")
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { singleTap() },
                    onDoubleTap = { offset ->
                        val zone = PlayerGestureHelper.resolveDoubleTapZone(offset.x, size.width.toFloat())
                        doubleTap(zone, offset.x / size.width, offset.y / size.height)
                    }
                )
            }
            .pointerInput(isVerticalVideo) {
                var type = GestureControlType.VOLUME
                detectVerticalDragGestures(
                    onDragStart = { start ->
                        type = PlayerGestureHelper.resolveVerticalGestureType(start.x, size.width.toFloat())
                        dragStart(type)
                    },
                    onDragEnd = { dragEnd() },
                    onDragCancel = { dragEnd() },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        drag(type, dragAmount, size.height.toFloat())
                    }
                )
            }
    ) {
        // Lights the half that was double tapped and shows the seconds sought so far.
        AnimatedVisibility(
            visible = feedback != null && feedback.zone != DoubleTapZone.CENTER_TOGGLE,
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.38f)
                .align(if (shownFeedback?.zone == DoubleTapZone.LEFT_REWIND) Alignment.CenterStart else Alignment.CenterEnd),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(Modifier.background(Color.White.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                val seconds = shownFeedback?.cumulativeSeconds ?: 0
                Text(
                    text = if (seconds < 0) "${seconds}s" else "+${seconds}s",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(8.dp)
                )
            }
        }
    }
}
