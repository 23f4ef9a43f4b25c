/*
 * Shows an on-screen overlay while a channel number is being entered with a remote, and tunes to
 * the matching channel either after a three-second countdown or as soon as the controller signals
 * an immediate commit. Input state comes from the shared NeliTvRemoteNumberController flow. The
 * typed number is mapped to a 1-based position in the prioritized channel list to preview a
 * channel name. A remembered progress value is written by the countdown effect and read by both
 * the progress bar and the seconds label. Both commit paths resolve the channel through the
 * controller, then either clear the controller and call onTuneChannel or ask the controller to
 * show a not-found message.
 */
package com.example.ui.tv

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChannelRepository
import com.example.model.LiveChannel
import com.example.ui.theme.neliLogoGradientBrush
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliNeonCyan
import kotlinx.coroutines.delay

/**
 * On-screen OSD shown while the viewer is typing a channel number with a remote.
 * Auto-tunes after a short grace window once a channel number has been entered.
 */
@Composable
fun NeliTvNumberEntryOverlay(
    liveChannels: List<LiveChannel>,
    onTuneChannel: (LiveChannel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this function on every emission, and all effects and branches
    // below read fields of this snapshot.
    val state by NeliTvRemoteNumberController.state.collectAsState()
    // Keyed on liveChannels, so the prioritized ordering is recomputed only when the passed list
    // changes by equality.
    val orderedChannels = remember(liveChannels) {
        ChannelRepository.getPrioritizedAllChannels(liveChannels)
    }
    // The number is 1-based: typing 5 previews orderedChannels[4]. A value of 0, or one above the
    // list size, gives null through getOrNull, which switches the overlay to its red not-found
    // styling.
    val selectedChannel = remember(state.parsedChannelNumber, orderedChannels) {
        state.parsedChannelNumber?.let { number ->
            orderedChannels.getOrNull(number - 1)
        }
    }

    // Starts full at 1 and falls toward 0 during the countdown.
    val commitProgress = remember { mutableFloatStateOf(1f) }

    // Grace timer to commit channel once a number has been entered.
    LaunchedEffect(state.digits, state.inputVersion) {
        val targetNumber = state.parsedChannelNumber
        // With no parsed number, the only work is to keep a non-blank not-found message up for two
        // seconds and then clear the controller. If a key change cancels this effect first, the
        // clear is skipped.
        if (targetNumber == null) {
            if (!state.notFoundMessage.isNullOrBlank()) {
                delay(2_000)
                NeliTvRemoteNumberController.clear()
            }
            return@LaunchedEffect
        }

        // Reset to full because the same remembered state survives each restart of this effect.
        commitProgress.floatValue = 1f
        val graceMs = 3_000L
        val tickMs = 50L
        var elapsed = 0L
        // 3000 / 50 gives 60 ticks. After tick 20, elapsed is 1000 and progress is (3000 − 1000) /
        // 3000 ≈ 0.667. Progress reaches exactly 0 on the last tick.
        while (elapsed < graceMs) {
            delay(tickMs)
            elapsed += tickMs
            commitProgress.floatValue = ((graceMs - elapsed).toFloat() / graceMs).coerceIn(0f, 1f)
        }

        // Success clears the controller before invoking the callback. Failure passes a message to
        // showNotFound that contains the number and the range 1 to the list size.
        val resolved = NeliTvRemoteNumberController.resolveChannelByNumber(orderedChannels, targetNumber)
        if (resolved != null) {
            NeliTvRemoteNumberController.clear()
            onTuneChannel(resolved)
        } else {
            NeliTvRemoteNumberController.showNotFound(
                "Chaneli #$targetNumber haipo (1–${orderedChannels.size})"
            )
        }
    }

    // Immediate-commit path, keyed only on commitNowTick. Values of 0 or below, including the
    // first launch, are ignored, so only a raised tick commits. When there is no parsed number,
    // the tick does nothing. Otherwise it runs the same resolve, clear and tune steps as the
    // timer, without waiting.
    LaunchedEffect(state.commitNowTick) {
        if (state.commitNowTick <= 0L) return@LaunchedEffect
        val targetNumber = state.parsedChannelNumber ?: return@LaunchedEffect
        val resolved = NeliTvRemoteNumberController.resolveChannelByNumber(orderedChannels, targetNumber)
        if (resolved != null) {
            NeliTvRemoteNumberController.clear()
            onTuneChannel(resolved)
        } else {
            NeliTvRemoteNumberController.showNotFound(
                "Chaneli #$targetNumber haipo (1–${orderedChannels.size})"
            )
        }
    }

    // The caller's modifier carries outer padding and test tags, so the caller decides where the
    // overlay is aligned.
    AnimatedVisibility(
        visible = state.isActive,
        modifier = modifier
            .padding(top = 26.dp, end = 30.dp)
            .testTag("tv_remote_number_osd"),
        enter = fadeIn() + scaleIn(initialScale = 0.92f),
        exit = fadeOut() + scaleOut(targetScale = 0.94f),
    ) {
        // Copied into a local so the nullable property is smart-cast after the isNullOrBlank check
        // below.
        val notFoundMessage = state.notFoundMessage
        Column(
            modifier = Modifier
                .widthIn(min = 240.dp, max = 360.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xEE080910))
                .border(2.dp, neliLogoGradientBrush, RoundedCornerShape(18.dp))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A not-found message replaces the whole number, preview and countdown layout.
            if (!notFoundMessage.isNullOrBlank()) {
                Text(
                    text = notFoundMessage,
                    color = Color(0xFFFFB4B4),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(neliLogoGradientBrush),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.LiveTv,
                            contentDescription = "TV Channel Number",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White,
                        )
                    }
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            text = "CH ${state.digits}",
                            modifier = Modifier.testTag("tv_remote_number_value"),
                            color = Color.White,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.5.sp,
                            lineHeight = 36.sp,
                        )
                        // Shows the previewed channel name in cyan. If there is no match, it shows
                        // a red hint with the typed digits and the valid range.
                        Text(
                            text = selectedChannel?.name
                                ?: "Chaneli #${state.digits} haipo (1–${orderedChannels.size})",
                            color = if (selectedChannel != null) neliNeonCyan else Color(0xFFFFB4B4),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                // The bar turns red when no channel matches, but it still drains with the
                // countdown.
                LinearProgressIndicator(
                    progress = { commitProgress.floatValue },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(CircleShape),
                    color = if (selectedChannel != null) neliMagenta else Color(0xFFFF6B6B),
                    trackColor = Color(0x33FFFFFF),
                )
                // Truncating progress × 3 and adding one turns the bar into a seconds count.
                // Progress 1.0 gives 4, clamped to 3. Progress 0.66 gives 1 + 1 = 2. Progress 0.3
                // gives 0 + 1 = 1. Progress 0 stays at 1.
                val countdownSeconds = ((commitProgress.floatValue * 3f).toInt() + 1).coerceIn(1, 3)
                // The seconds and the OK hint appear only when a channel is previewed. Otherwise
                // the text prompts for the valid range.
                Text(
                    text = if (selectedChannel != null) {
                        "Inaanza baada ya ${countdownSeconds}s • Bonyeza OK kucheza sasa"
                    } else {
                        "Weka namba 1–${orderedChannels.size}"
                    },
                    color = Color(0xFFD4D4D8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
