/*
 * The app's own floating picture-in-picture window, for devices without the system's: the shared
 * controller's video in a small window over the browsing screens. The window starts in the lower
 * far corner, moves with a drag and settles on the nearer side when let go; its corner handle
 * resizes it (a label shows the size for a moment) and a long press or double tap there enlarges
 * it to the largest size. Its buttons seek 10 s either way, return to the full player or close
 * playback.
 */
package com.example.ui.components

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.player.LivePlayerController
import kotlin.math.roundToInt

private const val MIN_PIP_WIDTH_DP = 180f
private const val MAX_PIP_WIDTH_DP = 340f

@Composable
fun FloatingPipPlayer(
    controller: LivePlayerController,
    onReturnToFull: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val pipWidthDp = remember { mutableFloatStateOf(220f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val hasInitializedCorner = remember { mutableStateOf(false) }
    val resizeFeedbackText = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(resizeFeedbackText.value) { clearResizeFeedback(resizeFeedbackText) }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val pipWidthPx = with(density) { pipWidthDp.floatValue.dp.toPx() }
        // The window keeps clear of the right edge and, at the bottom, of the tab bar.
        val maxOffsetX = constraints.maxWidth - pipWidthPx - with(density) { 8.dp.toPx() }
        val maxOffsetY = constraints.maxHeight - pipWidthPx * 9f / 16f - with(density) { 88.dp.toPx() }
        LaunchedEffect(maxOffsetX, maxOffsetY) {
            initializePipCorner(maxOffsetX, maxOffsetY, hasInitializedCorner, offsetX, offsetY)
        }
        val snapToNearestEdgeOrCorner: () -> Unit = {
            offsetX.floatValue = if (offsetX.floatValue < maxOffsetX / 2f) 8f else maxOffsetX
            initializePipCorner(maxOffsetX, maxOffsetY, hasInitializedCorner, offsetX, offsetY)
        }
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
                .width(pipWidthDp.floatValue.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black)
                .testTag("floating_pip_player")
        ) {
            AndroidView(
                factory = { ctx -> LayoutInflater.from(ctx).inflate(R.layout.neli_surface_player_view, null) as PlayerView },
                update = { view -> view.player = controller.player },
                onRelease = { view -> view.player = null },
                modifier = Modifier.fillMaxSize()
            )
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(maxOffsetX, maxOffsetY) {
                        detectWindowDrag(snapToNearestEdgeOrCorner, maxOffsetX, maxOffsetY, offsetX, offsetY)
                    }
                    .testTag("floating_pip_drag_area")
            )
            IconButton(
                onClick = onReturnToFull,
                modifier = Modifier.align(Alignment.TopStart).size(32.dp),
                content = `ComposableSingletons$FloatingPipPlayerKt`.`lambda$-1170999245`
            )
            IconButton(
                onClick = onCancel,
                modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
                content = `ComposableSingletons$FloatingPipPlayerKt`.`lambda$1142782748`
            )
            Row(modifier = Modifier.align(Alignment.BottomStart)) {
                IconButton(
                    onClick = { controller.seekRelative(-PlayerGestureHelper.DEFAULT_SEEK_STEP_MS) },
                    modifier = Modifier.size(32.dp),
                    content = `ComposableSingletons$FloatingPipPlayerKt`.`lambda$-1420113948`
                )
                IconButton(
                    onClick = { controller.seekRelative(PlayerGestureHelper.DEFAULT_SEEK_STEP_MS) },
                    modifier = Modifier.size(32.dp),
                    content = `ComposableSingletons$FloatingPipPlayerKt`.`lambda$1315064492`
                )
            }
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(26.dp)
                    .background(Color.White.copy(alpha = 0.25f), RoundedCornerShape(topStart = 10.dp))
                    .pointerInput(density) {
                        detectCornerResize(density, MIN_PIP_WIDTH_DP, MAX_PIP_WIDTH_DP, pipWidthDp, resizeFeedbackText)
                    }
                    .pointerInput(Unit) {
                        detectCornerHold { pipWidthDp.floatValue = MAX_PIP_WIDTH_DP }
                    }
                    .testTag("floating_pip_resize_handle")
            )
            resizeFeedbackText.value?.let { label ->
                Text(
                    label,
                    color = Color.White,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
        }
    }
}
