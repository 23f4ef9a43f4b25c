/*
 * Plays one or more local video URIs full-screen or embedded, one at a time, with a single
 * ExoPlayer whose media item is swapped whenever the selected index changes. Touch gestures, D-pad
 * and media keys, and on-screen buttons all go through the same goPrevious, goNext and
 * togglePlayPause lambdas, so index wrap-around and the single-video guard behave the same for
 * every input. Player listener callbacks feed Compose state (isPlaying, isVerticalVideo), and that
 * state drives screen orientation, PlayerView resize mode, the subtitle and the auto-hide timers.
 * Window changes (orientation, hidden system bars) are undone by a separate dispose-only effect
 * when the screen leaves composition. resolveLocalVideoDisplayName turns each URI into the title
 * shown in the header.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.ui.components.DoubleTapZone
import com.example.ui.components.GestureControlFeedback
import com.example.ui.components.GestureControlType
import com.example.ui.components.PlayerGestureHelper
import com.example.ui.components.BrightnessVolumeGestureOverlay
import com.example.ui.components.PlayerGestureTouchSurface
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliLogoButtonBrush
import com.example.ui.tv.tvPlayerControlFocus
import kotlinx.coroutines.delay

@Composable
fun LocalOfflineVideoPlayerScreen(
    videoUris: List<Uri>,
    initialIndex: Int = 0,
    isEmbedded: Boolean = false,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty list closes the screen from an effect rather than calling onClose during
    // composition, and the early return happens before any remember, so no player is ever built
    // for an empty list.
    if (videoUris.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    val context = LocalContext.current
    val activity = context as? Activity
    // Keyed on the list and start index, so passing either anew resets the selection. The clamp
    // keeps a bad start index in range: with 3 videos, 5 becomes 2 and -1 becomes 0.
    var selectedIndex by remember(videoUris, initialIndex) {
        mutableIntStateOf(initialIndex.coerceIn(0, (videoUris.size - 1).coerceAtLeast(0)))
    }
    // Clamped again at the read so indexing can never throw, whatever value selectedIndex holds.
    val selectedUri = videoUris[selectedIndex.coerceIn(0, videoUris.lastIndex)]
    // Remembered per URI because resolving the name may run a content resolver query, which should
    // not repeat on every recomposition.
    val selectedName = remember(selectedUri) { resolveLocalVideoDisplayName(context, selectedUri) }
    
    // Reset per URI (by the LaunchedEffect below) so a new video starts as landscape until its real
    // size is reported. One state for all URIs, as the player's listener holds it.
    val isVerticalVideoState = remember { mutableStateOf(false) }
    var isVerticalVideo by isVerticalVideoState
    var showControls by remember { mutableStateOf(true) }
    // Starts true to match playWhenReady on the player; the listener corrects it once playback
    // state is known.
    val isPlayingState = remember { mutableStateOf(true) }
    var isPlaying by isPlayingState

    var feedback by remember { mutableStateOf<GestureControlFeedback?>(null) }
    var brightness by remember {
        // Read once on first composition; each brightness drag re-reads it at drag start.
        mutableFloatStateOf(PlayerGestureHelper.readInitialScreenBrightness(activity, context))
    }
    var volume by remember {
        // 0.7f fills the helper's second argument here; on volume drag start the last known volume
        // is passed in that same slot.
        mutableFloatStateOf(PlayerGestureHelper.readCurrentAudioVolume(context, 0.7f))
    }

    // Initialize player
    val player = remember(context) {
        // Constant-bitrate seeking lets the extractors seek in files that have no seek index, by
        // assuming a fixed bitrate.
        val extractors = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(context, extractors))
            .build()
            .apply {
                // Only one media item is ever loaded, so REPEAT_MODE_ONE loops the current video;
                // moving to another video happens only by changing selectedIndex.
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = true
            }
    }

    // Runs on first composition and on every URI change, replacing the player's single item and
    // preparing it again. The orientation flag is cleared first so the previous video's shape
    // doesn't linger until the new size arrives.
    LaunchedEffect(selectedUri) {
        isVerticalVideo = false
        player.setMediaItem(MediaItem.fromUri(selectedUri))
        player.prepare()
        player.playWhenReady = true
    }

    DisposableEffect(player) {
        // Mirrors player events into Compose state; registered once per player and removed on
        // dispose so no callback writes state after the screen is gone.
        val listener = LocalOfflineVideoPlayerListener(isPlayingState, isVerticalVideoState)
        player.addListener(listener)
        // Leaving the screen also frees the player.
        PlayerDisposableEffect(player, listener)
    }

    // Adjust orientation to the video's aspect when not embedded
    DisposableEffect(isVerticalVideo, isEmbedded) {
        if (activity != null && !isEmbedded) {
            try {
                // Vertical videos lock to portrait; all others use sensor landscape, which still
                // allows either landscape side.
                activity.requestedOrientation = if (isVerticalVideo) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            } catch (e: Exception) {}
        }

        // Enter immersive mode (hide status and navigation bars)
        if (activity != null) {
            try {
                val window = activity.window
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                // Hidden bars can be swiped back in briefly and then hide again without extra
                // code.
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            } catch (e: Exception) {}
        }

        onDispose {}
    }

    // Clean up when leaving player
    DisposableEffect(Unit) {
        val originalBrightness = activity?.window?.attributes?.screenBrightness
            ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        onDispose {
            if (activity != null) {
                try {
                    if (!isEmbedded) {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                    val window = activity.window
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    insetsController.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
                    val params = window.attributes
                    params.screenBrightness = originalBrightness
                    window.attributes = params
                } catch (e: Exception) {}
            }
        }
    }

    // Auto hide controls (3 seconds)
    LaunchedEffect(showControls, isPlaying, selectedIndex) {
        if (showControls && isPlaying) {
            delay(3000)
            showControls = false
        }
    }

    // Keyed on the token and dragging flag so each drag end, which stamps a fresh token, restarts
    // the 1100 ms countdown before the level overlay is cleared. While a drag is in progress
    // nothing is cleared.
    LaunchedEffect(feedback?.triggerToken, feedback?.isDragging) {
        if (feedback != null && feedback?.isDragging == false) {
            delay(1100)
            feedback = null
        }
    }

    // Wraps backwards: with 3 videos, index 0 moves to 2. With a single video it does nothing, not
    // even showing controls.
    val goPrevious: () -> Unit = {
        if (videoUris.size > 1) {
            selectedIndex = if (selectedIndex > 0) selectedIndex - 1 else videoUris.lastIndex
            showControls = true
        }
    }
    val goNext: () -> Unit = {
        if (videoUris.size > 1) {
            // Wraps forwards with modulo: with 3 videos, index 2 becomes (2 + 1) % 3 = 0.
            selectedIndex = (selectedIndex + 1) % videoUris.size
            showControls = true
        }
    }
    // Decides from the player's own isPlaying rather than the Compose copy, then updates the copy
    // at once so the icon flips before the listener confirms. Any toggle also reveals the
    // controls, which restarts the auto-hide timer.
    val togglePlayPause: () -> Unit = {
        if (player.isPlaying) {
            player.pause()
            isPlaying = false
        } else {
            player.play()
            isPlaying = true
        }
        showControls = true
    }

    // Android native back button handler
    BackHandler(enabled = true) {
        // Back always closes, whether embedded or not; window restoration is left to the cleanup
        // effect.
        onClose()
    }

    val displayCutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Embedded uses a fixed 14.dp. Full-screen takes the largest of cutout, status bar and a 12.dp
    // floor, plus 8.dp: a 32.dp cutout with 24.dp status bar gives 40.dp, and if both insets read
    // zero the floor still gives 20.dp.
    val safeTopPadding: Dp = if (isEmbedded) {
        14.dp
    } else {
        maxOf(displayCutoutTop, statusBarTop, 12.dp) + 8.dp
    }

    // Most keys are read in the preview pass, so they reach this screen before any focused child;
    // center and Enter are read afterwards, so a focused button gets them first. Only
    // KeyDown is handled, and handled keys return true to stop further dispatch.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Up and left share previous, down and right share next. With a single video these
                // return false, so D-pad presses fall through to normal focus movement between the
                // on-screen buttons.
                when (event.key) {
                    Key.Spacebar,
                    Key.MediaPlayPause -> {
                        togglePlayPause()
                        true
                    }
                    Key.DirectionUp,
                    Key.DirectionLeft,
                    Key.MediaPrevious -> {
                        if (videoUris.size > 1) {
                            goPrevious()
                            true
                        } else {
                            false
                        }
                    }
                    Key.DirectionDown,
                    Key.DirectionRight,
                    Key.MediaNext -> {
                        if (videoUris.size > 1) {
                            goNext()
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    togglePlayPause()
                    true
                } else {
                    false
                }
            }
            .testTag("local_offline_video_player"),
        contentAlignment = Alignment.TopStart
    ) {
        // Media3 PlayerView
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The factory runs once per view; the update block below re-runs on
                    // recomposition, so resize mode tracks isVerticalVideo as the listener changes
                    // it.
                    this.player = player
                    // Media3's built-in controller is off because this screen draws its own
                    // overlay.
                    useController = false
                    // Full-screen vertical videos zoom to fill the portrait screen, cropping
                    // edges; everything else fits inside with letterboxing.
                    resizeMode = if (isVerticalVideo && !isEmbedded) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Keeps the display awake while this view is attached, regardless of play
                    // state.
                    keepScreenOn = true
                }
            },
            update = { view ->
                if (view.player != player) {
                    view.player = player
                }
                view.resizeMode = if (isVerticalVideo && !isEmbedded) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
            modifier = Modifier.fillMaxSize()
        )

        // Horizontal swipes switch videos only when there is more than one. pointerInput is keyed
        // on selectedIndex, so each switch restarts the detector and its accumulator.
        val chapterSwipeModifier = if (videoUris.size > 1) {
            Modifier.pointerInput(videoUris.size, selectedIndex) {
                var accumulated = 0f
                detectHorizontalDragGestures(
                    onDragStart = { accumulated = 0f },
                    onDragEnd = {
                        when {
                            // Distance is summed over the whole drag and judged only at its end. A
                            // net -150 px (leftward) goes next, +130 px goes previous, and
                            // anything between -120 and 120 does nothing.
                            accumulated <= -120f -> goNext()
                            accumulated >= 120f -> goPrevious()
                        }
                        accumulated = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        accumulated += dragAmount
                    }
                )
            }
        } else {
            Modifier
        }

        PlayerGestureTouchSurface(
            isVerticalVideo = false,
            feedback = null,
            onSingleTapOutsideControl = {
                showControls = !showControls
            },
            onDoubleTapAction = { zone, _, _ ->
                when (zone) {
                    // Side double taps switch videos instead of seeking, and only when there is
                    // more than one; a center double tap always toggles playback.
                    DoubleTapZone.LEFT_REWIND -> if (videoUris.size > 1) goPrevious()
                    DoubleTapZone.RIGHT_FORWARD -> if (videoUris.size > 1) goNext()
                    DoubleTapZone.CENTER_TOGGLE -> togglePlayPause()
                }
            },
            onDragStart = { type ->
                when (type) {
                    GestureControlType.BRIGHTNESS -> {
                        // Re-read at every drag start so the drag begins from the window's current
                        // level rather than a stored value.
                        brightness = PlayerGestureHelper.readInitialScreenBrightness(activity, context)
                        feedback = GestureControlFeedback(type = GestureControlType.BRIGHTNESS, level = brightness, isDragging = true)
                    }
                    GestureControlType.VOLUME -> {
                        // Re-read so hardware volume changes made since the last drag are picked
                        // up; the last stored volume fills the helper's second argument.
                        volume = PlayerGestureHelper.readCurrentAudioVolume(context, volume)
                        feedback = GestureControlFeedback(type = GestureControlType.VOLUME, level = volume, isDragging = true)
                    }
                }
            },
            onDrag = { type, offset, dragAmount ->
                when (type) {
                    GestureControlType.BRIGHTNESS -> {
                        val updated = PlayerGestureHelper.computeUpdatedGestureLevel(brightness, offset, dragAmount)
                        brightness = updated
                        // The new level is written to the window while dragging, so the change is
                        // visible live, and also kept in state for the next step.
                        PlayerGestureHelper.applyWindowBrightness(activity, updated)
                        feedback = GestureControlFeedback(type = GestureControlType.BRIGHTNESS, level = updated, isDragging = true)
                    }
                    GestureControlType.VOLUME -> {
                        val updated = PlayerGestureHelper.computeUpdatedGestureLevel(volume, offset, dragAmount)
                        volume = updated
                        // The level goes to device music volume; the player itself is either muted
                        // or at full gain. For example, 0.005 mutes the player and 0.02 plays it
                        // at 1f.
                        PlayerGestureHelper.applyDeviceMusicVolume(context, updated)
                        player.volume = if (updated <= 0.01f) 0f else 1f
                        feedback = GestureControlFeedback(type = GestureControlType.VOLUME, level = updated, isDragging = true)
                    }
                }
            },
            onDragEnd = {
                feedback = feedback?.copy(isDragging = false, triggerToken = System.nanoTime())
            },
            modifier = Modifier
                .fillMaxSize()
                .then(chapterSwipeModifier)
        )

        // Vertical swipe zone to switch videos while in vertical mode
        if (isVerticalVideo && videoUris.size > 1) {
            // Only for vertical videos with several entries, a strip 36% of the width in the
            // center takes vertical drags, laid over the touch surface.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.36f)
                    .fillMaxSize()
                    .pointerInput(videoUris.size, selectedIndex) {
                        var accumulated = 0f
                        detectVerticalDragGestures(
                            onDragStart = { accumulated = 0f },
                            onDragEnd = {
                                when {
                                    // An upward net drag of at least 110 px goes next and a
                                    // downward one goes previous; shorter drags are dropped.
                                    accumulated <= -110f -> goNext()
                                    accumulated >= 110f -> goPrevious()
                                }
                                accumulated = 0f
                            },
                            onVerticalDrag = { change, dragAmount ->
                                accumulated += dragAmount
                            }
                        )
                    }
            )
        }

        // Drawn above the gesture layers so the level readout stays visible while dragging.
        BrightnessVolumeGestureOverlay(
            feedback = feedback,
            modifier = Modifier.fillMaxSize()
        )

        // Controls overlay
        AnimatedVisibility(
            visible = showControls,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The gradient darkens the top and bottom so the white header and caption stay
            // readable on bright frames.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.65f),
                                Color.Transparent,
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.55f)
                            )
                        )
                    )
            ) {
                // Top Header row with Back and Name
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .padding(start = 14.dp, top = safeTopPadding, end = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .tvPlayerControlFocus(shape = CircleShape, focusedScale = 1.15f)
                            .testTag("local_player_back_btn")
                    ) {
                        CloseLocalPlayerIcon()
                    }

                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = selectedName,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = buildString {
                                // A vertical video at index 1 of 3 reads "9:16 Local Video • 2 / 3
                                // • Private"; a single horizontal video reads "Local Video •
                                // Private".
                                append(if (isVerticalVideo) "9:16 Local Video" else "Local Video")
                                if (videoUris.size > 1) {
                                    append(" • ${selectedIndex + 1} / ${videoUris.size}")
                                }
                                append(" • Private")
                            },
                            color = NeliGenreCyan,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    }
                }

                // Center playback buttons
                Row(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(26.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Previous and next buttons exist only when switching is possible, matching
                    // the guards in goPrevious and goNext.
                    if (videoUris.size > 1) {
                        Box(
                            modifier = Modifier
                                .size(50.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.58f))
                                .border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape)
                                .tvPlayerControlFocus(shape = CircleShape, focusedScale = 1.16f)
                                .clickable { goPrevious() }
                                .testTag("local_player_prev_btn"),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.SkipPrevious,
                                contentDescription = "Previous local video",
                                modifier = Modifier.size(28.dp),
                                tint = Color.White
                            )
                        }
                    }

                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(NeliLogoButtonBrush)
                            .border(1.5.dp, Color.White.copy(alpha = 0.5f), CircleShape)
                            .tvPlayerControlFocus(shape = CircleShape, focusedScale = 1.16f)
                            .clickable { togglePlayPause() }
                            .testTag("local_player_play_pause_btn"),
                        contentAlignment = Alignment.Center
                    ) {
                        // Icon and description follow the Compose isPlaying copy, which both
                        // togglePlayPause and the player listener update.
                        Icon(
                            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying) "Pause" else "Play",
                            modifier = Modifier.size(38.dp),
                            tint = Color.White
                        )
                    }

                    if (videoUris.size > 1) {
                        Box(
                            modifier = Modifier
                                .size(50.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.58f))
                                .border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape)
                                .tvPlayerControlFocus(shape = CircleShape, focusedScale = 1.16f)
                                .clickable { goNext() }
                                .testTag("local_player_next_btn"),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.SkipNext,
                                contentDescription = "Next local video",
                                modifier = Modifier.size(28.dp),
                                tint = Color.White
                            )
                        }
                    }
                }

                // Overlay Instruction caption
                Text(
                    text = if (videoUris.size > 1) {
                        "Left: Brightness  •  Right: Volume  •  Swipe to switch videos"
                    } else {
                        "Left side: Brightness  •  Right side: Volume"
                    },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp, start = 16.dp, end = 16.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Produces a title without file extension. For content URIs it first asks the provider for its
 * display name, then falls back to the URI's last path segment and finally to a fixed label.
 */
private fun resolveLocalVideoDisplayName(context: android.content.Context, uri: Uri): String {
    // The scheme check is case-insensitive, and a null scheme simply fails it and skips the query.
    if (uri.scheme.equals("content", ignoreCase = true)) {
        try {
            // Only the display-name column is requested, and use closes the cursor on every path,
            // including the early return inside it.
            context.contentResolver.query(
                uri,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    // A negative index means the provider did not return the column, so that
                    // source is skipped.
                    if (index >= 0) {
                        val name = cursor.getString(index)?.trim().orEmpty()
                        // The name is trimmed and only its last extension dropped:
                        // "clip.final.mp4" becomes "clip.final", and a name with no dot is kept
                        // whole.
                        if (name.isNotBlank()) return name.substringBeforeLast('.')
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }
    return uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
        ?: "Local Video"
}
