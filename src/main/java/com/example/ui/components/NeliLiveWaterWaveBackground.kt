/*
 * Draws an animated full-size backdrop from three layers: a vertical gradient that depends on the
 * theme, three soft radial glows that drift, and three stacked wave ribbons, each with a filled
 * body and a thin outline. One infinite transition drives three phase values. Tide and aurora rise
 * from 0 to 2π over 12 s and 20 s, and ripple falls over 16 s, so the combined motion repeats
 * every 240 s. On each frame the Canvas reads these phases, places the glows, and then calls
 * drawSmoothWaveRibbon once per ribbon. Each call rebuilds the same two remembered Paths in place.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.NeliThemeManager
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun NeliLiveWaterWaveBackground(modifier: Modifier = Modifier) {
    // This is read during composition, so a theme change recomposes the backdrop and switches both
    // the brush and every colour choice below.
    val lightMode = NeliThemeManager.isLightMode()
    val transition = rememberInfiniteTransition(label = "neli_live_water_waves")
    val tide by transition.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 12_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "slow_tide_phase"
    )
    // Ripple runs from 2π down to 0. A falling phase makes the wave terms travel toward larger x,
    // while the rising tide travels toward smaller x, so the two components of each ribbon drift
    // against each other.
    val ripple by transition.animateFloat(
        initialValue = TWO_PI,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 16_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "gentle_ripple_phase"
    )
    // Aurora only moves the glow centres; it never reaches the ribbons.
    val aurora by transition.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 20_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "aurora_drift_phase"
    )
    // These two Paths are allocated once and shared by all three ribbon calls in a frame. Each
    // call resets them before refilling them, so their contents are only meaningful during that
    // one call.
    val backWaveFill = remember { Path() }
    val frontWaveFill = remember { Path() }

    // The gradient is rebuilt only when lightMode changes, not on every animation frame.
    val baseBrush = remember(lightMode) {
        if (lightMode) {
            Brush.verticalGradient(
                listOf(
                    Color(0xFFFFF8FA),
                    Color(0xFFFCEFF5),
                    Color(0xFFF3F6FF)
                )
            )
        } else {
            Brush.verticalGradient(
                listOf(
                    Color(0xFF050816),
                    Color(0xFF090E24),
                    Color(0xFF100B26),
                    Color(0xFF050712)
                )
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(baseBrush)
            .testTag("neli_live_water_wave_background")
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height
            // Zero width must be skipped because the ribbon code divides x by width, and 0/0 would
            // give NaN coordinates.
            if (width <= 0f || height <= 0f) return@Canvas

            // The centre traces an ellipse with half-axes 0.14w and 0.08h around (0.24w, 0.18h).
            // At aurora = 0 it sits at (0.38w, 0.18h); at aurora = π it sits at (0.10w, 0.18h).
            val auroraCenterA = Offset(
                x = width * (0.24f + cos(aurora) * 0.14f),
                y = height * (0.18f + sin(aurora) * 0.08f)
            )
            // Using sin for x and cos for y puts this centre a quarter cycle out of step with
            // centre A.
            val auroraCenterB = Offset(
                x = width * (0.76f + sin(aurora) * 0.14f),
                y = height * (0.58f + cos(aurora) * 0.10f)
            )
            // Subtracting cos makes this centre move horizontally opposite to centre A.
            val auroraCenterC = Offset(
                x = width * (0.48f - cos(aurora) * 0.16f),
                y = height * (0.86f + sin(aurora) * 0.06f)
            )

            val pinkColors = if (lightMode) {
                listOf(
                    Color(0x1EFF2E7E),
                    Color(0x0AFF70A6),
                    Color.Transparent
                )
            } else {
                listOf(
                    Color(0x30FF2E7E),
                    Color(0x147C3AED),
                    Color.Transparent
                )
            }
            // The gradient radius equals the circle radius, so the last stop, transparent, lands
            // exactly on the circle's edge and the glow shows no hard rim.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = pinkColors,
                    center = auroraCenterA,
                    radius = width * 0.78f
                ),
                radius = width * 0.78f,
                center = auroraCenterA
            )

            val aquaColors = if (lightMode) {
                listOf(
                    Color(0x2200B4D8),
                    Color(0x0A70C4FF),
                    Color.Transparent
                )
            } else {
                listOf(
                    Color(0x2800E5FF),
                    Color(0x120055FF),
                    Color.Transparent
                )
            }
            drawCircle(
                brush = Brush.radialGradient(
                    colors = aquaColors,
                    center = auroraCenterB,
                    radius = width * 0.82f
                ),
                radius = width * 0.82f,
                center = auroraCenterB
            )

            // This list has only two stops, so the gradient fades straight from the first colour
            // to transparent at the circle's edge.
            val goldColors = if (lightMode) {
                listOf(
                    Color(0x18FF4DA6),
                    Color.Transparent
                )
            } else {
                listOf(
                    Color(0x229333EA),
                    Color.Transparent
                )
            }
            drawCircle(
                brush = Brush.radialGradient(
                    colors = goldColors,
                    center = auroraCenterC,
                    radius = width * 0.7f
                ),
                radius = width * 0.7f,
                center = auroraCenterC
            )

            // Ribbons are drawn top to bottom, with baseYFraction rising, so each lower ribbon
            // paints over the fill of the ribbon above it. A phase offset of 1.57 is about a
            // quarter cycle and keeps the third ribbon out of step with the first.
            if (lightMode) {
                drawSmoothWaveRibbon(
                    height = height,
                    width = width,
                    backWaveFill = backWaveFill,
                    frontWaveFill = frontWaveFill,
                    baseYFraction = 0.34f,
                    amplitudeDp = 16f,
                    waveCycles = 1.25f,
                    phase = tide,
                    secondaryPhase = ripple,
                    fillColors = listOf(
                        Color(0x1470C4FF),
                        Color(0x04FFFFFF),
                        Color.Transparent
                    ),
                    strokeColor = Color(0xFF38BDF8),
                    strokeAlpha = 0.22f,
                    strokeWidthDp = 1.1f
                )

                drawSmoothWaveRibbon(
                    height = height,
                    width = width,
                    backWaveFill = backWaveFill,
                    frontWaveFill = frontWaveFill,
                    baseYFraction = 0.60f,
                    amplitudeDp = 20f,
                    waveCycles = 1.45f,
                    phase = ripple,
                    secondaryPhase = tide,
                    fillColors = listOf(
                        Color(0x14FF2E7E),
                        Color(0x06FF70A6),
                        Color.Transparent
                    ),
                    strokeColor = Color(0xFFFF2E7E),
                    strokeAlpha = 0.18f,
                    strokeWidthDp = 1.1f
                )

                // This fill list has no transparent end stop. Past endY a vertical gradient keeps
                // its last colour, so this ribbon stays tinted all the way to the bottom edge.
                drawSmoothWaveRibbon(
                    height = height,
                    width = width,
                    backWaveFill = backWaveFill,
                    frontWaveFill = frontWaveFill,
                    baseYFraction = 0.82f,
                    amplitudeDp = 18f,
                    waveCycles = 1.15f,
                    phase = tide + 1.57f,
                    secondaryPhase = ripple + 1.57f,
                    fillColors = listOf(
                        Color(0x1800B4D8),
                        Color(0x0AFF4DA6)
                    ),
                    strokeColor = Color(0xFF00A8E8),
                    strokeAlpha = 0.2f,
                    strokeWidthDp = 1f
                )
            } else {
                drawSmoothWaveRibbon(
                    height = height,
                    width = width,
                    backWaveFill = backWaveFill,
                    frontWaveFill = frontWaveFill,
                    baseYFraction = 0.30f,
                    amplitudeDp = 18f,
                    waveCycles = 1.2f,
                    phase = tide,
                    secondaryPhase = ripple,
                    fillColors = listOf(
                        Color(0x207C3AED),
                        Color(0x0B0F1733),
                        Color.Transparent
                    ),
                    strokeColor = Color(0xFFA855F7),
                    strokeAlpha = 0.22f,
                    strokeWidthDp = 1.1f
                )

                drawSmoothWaveRibbon(
                    height = height,
                    width = width,
                    backWaveFill = backWaveFill,
                    frontWaveFill = frontWaveFill,
                    baseYFraction = 0.54f,
                    amplitudeDp = 22f,
                    waveCycles = 1.4f,
                    phase = ripple,
                    secondaryPhase = tide,
                    fillColors = listOf(
                        Color(0x1E00E5FF),
                        Color(0x0D0055FF),
                        Color.Transparent
                    ),
                    strokeColor = Color(0xFF00E5FF),
                    strokeAlpha = 0.24f,
                    strokeWidthDp = 1.2f
                )

                // The offsets 2.09 and 1.05 are roughly a third and a sixth of a cycle, so this
                // ribbon's two components are shifted by different amounts from the first ribbon.
                // Its last fill stop is not transparent either, so the tint reaches the bottom.
                drawSmoothWaveRibbon(
                    height = height,
                    width = width,
                    backWaveFill = backWaveFill,
                    frontWaveFill = frontWaveFill,
                    baseYFraction = 0.74f,
                    amplitudeDp = 20f,
                    waveCycles = 1.3f,
                    phase = tide + 2.09f,
                    secondaryPhase = ripple + 1.05f,
                    fillColors = listOf(
                        Color(0x22FF2E7E),
                        Color(0x127C3AED),
                        Color(0x06050712)
                    ),
                    strokeColor = Color(0xFFFF2E7E),
                    strokeAlpha = 0.26f,
                    strokeWidthDp = 1.2f
                )
            }
        }
    }
}

/**
 * Samples one wave line across the full width and builds two shapes from it. One is a closed area
 * from the bottom-left corner, up along the wave and down to the bottom-right corner, filled with
 * a vertical gradient. The other is the open wave line alone, stroked on top. Amplitude and stroke
 * width are given in dp and converted to px, so they keep the same physical size across screen
 * densities.
 */
private fun DrawScope.drawSmoothWaveRibbon(
    height: Float,
    width: Float,
    backWaveFill: Path,
    frontWaveFill: Path,
    baseYFraction: Float,
    amplitudeDp: Float,
    waveCycles: Float,
    phase: Float,
    secondaryPhase: Float,
    fillColors: List<Color>,
    strokeColor: Color,
    strokeAlpha: Float,
    strokeWidthDp: Float
) {
    val amplitude = amplitudeDp.dp.toPx()
    val baseY = height * baseYFraction
    // With 36 segments the wave becomes a polyline of 37 points; the curve is only as smooth as
    // this count allows.
    val segmentCount = 36
    val stepX = width / segmentCount.toFloat()

    backWaveFill.reset()
    frontWaveFill.reset()
    backWaveFill.moveTo(0f, height)
    for (index in 0..segmentCount) {
        // The last point is pinned to width so that float rounding in 36 * stepX cannot leave a
        // gap at the right edge.
        val x = if (index == segmentCount) width else index * stepX
        // The argument spans waveCycles full cycles across the width. With 1.25 cycles, x = width
        // gives 2.5π + phase.
        val baseAngle = (x / width) * waveCycles * TWO_PI + phase
        // The secondary ripple runs at twice the main wave's frequency
        val secondaryAngle = (x / width) * waveCycles * 2f * TWO_PI + secondaryPhase
        // y stays within baseY ± 1.32 * amplitude. For example, with 16 dp at density 2 the
        // amplitude is 32 px, and with baseY = 340 px y ranges from about 297.8 to 382.2.
        val y = baseY +
            sin(baseAngle) * amplitude +
            0.32f * amplitude * cos(secondaryAngle)
        // The back path has already moved to (0, height), so this first lineTo draws the left edge
        // of the fill upward.
        backWaveFill.lineTo(x, y)
        if (index == 0) {
            // The outline starts with moveTo, not lineTo, so it has no vertical edge segments,
            // only the wave itself.
            frontWaveFill.moveTo(x, y)
        } else {
            frontWaveFill.lineTo(x, y)
        }
    }
    // These steps close the fill down the right edge and back along the bottom edge.
    backWaveFill.lineTo(width, height)
    backWaveFill.close()

    // startY sits 1.4 amplitudes above baseY, just above the highest possible crest at 1.32, so
    // the first stop begins at the top of the wave. endY is capped at the height: for
    // baseYFraction 0.82, 0.82h + 0.38h = 1.2h, which is clamped to h.
    drawPath(
        path = backWaveFill,
        brush = Brush.verticalGradient(
            colors = fillColors,
            startY = baseY - amplitude * 1.4f,
            endY = (baseY + height * 0.38f).coerceAtMost(height)
        )
    )
    // The stroke is drawn after the fill, so the outline is never covered by its own ribbon's
    // fill.
    drawPath(
        path = frontWaveFill,
        color = strokeColor.copy(alpha = strokeAlpha),
        style = Stroke(width = strokeWidthDp.dp.toPx())
    )
}

/**
 * The value is computed in Double and then narrowed to Float, which is the type that the
 * animations and trig calls above use.
 */
private const val TWO_PI = (2.0 * kotlin.math.PI).toFloat()
