/*
 * Draws the in-app assistant visuals: the edge glow overlay with its caption bubble and cards
 * (unlock a locked channel, one movie's details, suggested movies), and the particle orb that
 * pulses with the voice state. The button bodies are the effects*Lambda values.
 */
package com.example.ai

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.LiveChannel
import com.example.model.MediaContent
import kotlin.math.cos
import kotlin.math.sin

/**
 * Full-screen overlay shown while the assistant is active. The glow frame and bubble only take
 * taps on their own controls, so the app behind stays usable.
 */
@Composable
fun NeliAiEdgeGlowOverlay(
    isVisible: Boolean,
    voiceState: NeliAiVoiceState,
    bubbleText: String,
    isPlayerMuted: Boolean,
    showCaptionPopup: Boolean,
    suggestedMovies: List<MediaContent>,
    detailMedia: MediaContent?,
    pendingChannelToUnlock: LiveChannel?,
    onOrbTap: () -> Unit,
    onDismiss: () -> Unit,
    onDownloadMovies: (List<MediaContent>) -> Unit,
    onPlayMoviesInSequence: (List<MediaContent>) -> Unit,
    onOpenMovie: (MediaContent) -> Unit,
    onUnlockChannel: () -> Unit
) {
    val transition = rememberInfiniteTransition(label = "edgeGlow")
    // The two edge colours swap slowly; edgeColorA also tints the movie rows.
    val edgeColorA = transition.animateColor(
        Color(0xFF00E5FF), Color(0xFFFF2E93),
        infiniteRepeatable(tween(1800), RepeatMode.Reverse), label = "edgeA"
    )
    val edgeColorB = transition.animateColor(
        Color(0xFF7C4DFF), Color(0xFF00E5FF),
        infiniteRepeatable(tween(2200), RepeatMode.Reverse), label = "edgeB"
    )

    AnimatedVisibility(visible = isVisible, enter = fadeIn(), exit = fadeOut()) {
        Box(modifier = Modifier.fillMaxSize().testTag("neli_ai_edge_glow")) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(4.dp, Brush.sweepGradient(listOf(edgeColorA.value, edgeColorB.value, edgeColorA.value)), RectangleShape)
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .background(Color(0xE60D111C), RoundedCornerShape(20.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.clickable(onClick = onOrbTap)) {
                        NeliAiParticleMeshOrb(voiceState, 40.dp, null)
                    }
                    // Captions off hides the text but keeps the orb and the cards.
                    Text(
                        text = if (showCaptionPopup) bubbleText else "",
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f).padding(horizontal = 10.dp)
                    )
                    if (isPlayerMuted) {
                        Text("MUTED", color = edgeColorA.value, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                    IconButton(onClick = onDismiss, content = effectsDismissIconLambda)
                }

                if (pendingChannelToUnlock != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "${pendingChannelToUnlock.name} is VIP",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        Button(
                            onClick = onUnlockChannel,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFC107)),
                            content = effectsPayVipButtonLambda
                        )
                    }
                }

                if (detailMedia != null) {
                    Text(detailMedia.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Text(
                        text = detailMedia.synopsis,
                        color = Color(0xFFCBD5E1),
                        fontSize = 12.sp,
                        maxLines = 4
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { onOpenMovie(detailMedia) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                            content = effectsPlayButtonLambda
                        )
                        Button(
                            onClick = { onDownloadMovies(listOf(detailMedia)) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
                            content = effectsDownloadButtonLambda
                        )
                    }
                }

                if (suggestedMovies.isNotEmpty()) {
                    LazyColumn(modifier = Modifier.heightIn(max = 260.dp)) {
                        neliAiEdgeGlowMovieItems(suggestedMovies, edgeColorA, onOpenMovie, onDownloadMovies)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { onPlayMoviesInSequence(suggestedMovies) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C4DFF)),
                            content = effectsPlayAllButtonLambda
                        )
                        Button(
                            onClick = { onDownloadMovies(suggestedMovies) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E293B)),
                            content = effectsDownloadButtonLambda
                        )
                    }
                }
            }
        }
    }
}

/**
 * A ring of particles joined by lines. Listening grows it with the microphone level, speaking
 * with the beat, thinking spins it faster; other states breathe slowly.
 */
@Composable
fun NeliAiParticleMeshOrb(
    voiceState: NeliAiVoiceState,
    size: Dp,
    modifier: Modifier?
) {
    val transition = rememberInfiniteTransition(label = "orb")
    val spin by transition.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(if (voiceState is NeliAiVoiceState.Thinking) 1200 else 6000)),
        label = "spin"
    )
    val breath by transition.animateFloat(
        0.85f, 1f, infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "breath"
    )
    // rmsDb from the recogniser runs about -2..10, so it is mapped onto 0..1.
    val level = when (voiceState) {
        is NeliAiVoiceState.Listening -> ((voiceState.rmsDb + 2f) / 12f).coerceIn(0f, 1f)
        is NeliAiVoiceState.Speaking -> voiceState.beatAmplitude.coerceIn(0f, 1f)
        else -> 0f
    }
    val color = when (voiceState) {
        is NeliAiVoiceState.Listening -> Color(0xFF00E5FF)
        is NeliAiVoiceState.Speaking -> Color(0xFFFF2E93)
        is NeliAiVoiceState.Thinking -> Color(0xFF7C4DFF)
        else -> Color(0xFF38BDF8)
    }
    Canvas(modifier = (modifier ?: Modifier).size(size)) {
        val radius = this.size.minDimension / 2f * breath * (0.75f + 0.25f * level)
        val points = (0 until 12).map { i ->
            val angle = Math.toRadians((spin + i * 30f).toDouble())
            Offset(center.x + radius * 0.8f * cos(angle).toFloat(), center.y + radius * 0.8f * sin(angle).toFloat())
        }
        drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.55f), Color.Transparent), center, radius), radius)
        points.forEachIndexed { i, p ->
            drawLine(color.copy(alpha = 0.5f), p, points[(i + 5) % points.size], 1.5f)
            drawCircle(Color.White, 2.5f, p)
        }
    }
}
