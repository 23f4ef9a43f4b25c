/*
 * Renders the app launch splash, or hands off to NeliTvCinematicSplashScreen and returns when the
 * device is detected as a TV. On other devices, one LaunchedEffect starts every intro animation at
 * the same moment on its own Animatable, waits a fixed time, then plays a fade-and-scale exit and
 * calls onSplashFinished. The layout only reads those Animatable values inside graphicsLayer and
 * Canvas blocks, so each frame's value is applied when the screen is drawn. Three stacked layers
 * sit in one Box: a background canvas with glows and an expanding ring, a centred column with the
 * logo, wordmark and tagline, and a loading bar at the bottom.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.neliGold
import com.example.ui.theme.neliLogoGradientBrush
import com.example.ui.theme.neliLogoGradientColors
import com.example.ui.theme.neliNeonBlue
import com.example.ui.theme.neliNeonCyan
import com.example.ui.theme.neliNeonPurple
import com.example.ui.theme.neliPink
import com.example.ui.theme.neliWarmOrange
import com.example.ui.tv.LocalTvConfiguration
import com.example.ui.tv.NeliTvDetector

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Total duration of the full splash sequence in milliseconds. */
const val NELI_SPLASH_TOTAL_DURATION_MS = 5_000L

/**
 * App launch splash orchestrator.
 *
 * **Phone / tablet**: multi-phase cinematic — ambient glow → logo scale/fade →
 * shockwave ring → wordmark slide → tagline → loading bar → dissolve exit.
 *
 * **TV devices**: replaced by [NeliTvCinematicSplashScreen].
 */
@Composable
fun NeliAnimatedSplashScreen(onSplashFinished: () -> Unit) {
    val context = LocalContext.current
    val tvConfig = LocalTvConfiguration.current
    // A device counts as a TV if either the composition-local configuration or NeliTvDetector says
    // so, so either one alone is enough to switch to the TV sequence.
    val isTv = tvConfig.isTvDevice() || NeliTvDetector.isTelevision(context)

    // TV devices use their own splash sequence.
    if (isTv) {
        NeliTvCinematicSplashScreen(onSplashFinished = onSplashFinished)
        // Returning here skips every remember and the LaunchedEffect below, so on TV this function
        // never calls onSplashFinished itself; only the TV screen receives it.
        return
    }

    // ── Animation timeline ───────────────────────────────────────────────
    val easeOutExpo = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }

    // Background layers
    val ambientGlow = remember { Animatable(0f) }

    // Logo
    val logoAlpha = remember { Animatable(0f) }
    // The logo starts at 76% size and grows to full size, so it reads as a zoom-in while it fades
    // in.
    val logoScale = remember { Animatable(0.76f) }

    // Shockwave ring (0→1 progress drives radius + alpha in one value)
    val shockwaveProgress = remember { Animatable(0f) }

    // Brand wordmark
    val wordmarkAlpha = remember { Animatable(0f) }
    // translationY is in pixels, not dp, so the wordmark starts 24 px below its place and slides
    // up to 0.
    val wordmarkOffsetY = remember { Animatable(24f) }

    // Tagline
    val taglineAlpha = remember { Animatable(0f) }

    // Loading bar (0→1 progress)
    val loadingProgress = remember { Animatable(0f) }

    // Exit
    val exitAlpha = remember { Animatable(1f) }
    // exitScale goes from 1 to 1.04 during the exit, so the whole screen grows slightly as it
    // fades out.
    val exitScale = remember { Animatable(1f) }

    // The Unit key runs this block once, when the screen enters composition. If the screen leaves
    // composition first, the coroutine is cancelled and onSplashFinished is not called.
    LaunchedEffect(Unit) {
        // Background glow and loading bar
        launch { animateAmbientGlow(ambientGlow) }
        // The bar fills at a constant rate over 4550 ms, so it is full 50 ms before the exit
        // starts at 4600 ms.
        launch { animateLoadingProgress(loadingProgress) }

        // Logo reveal
        launch { animateLogoAlpha(logoAlpha) }
        launch { animateLogoScale(logoScale, easeOutExpo) }

        // Shockwave ring
        launch { animateShockwave(shockwaveProgress, easeOutExpo) }

        // Brand text
        launch { animateWordmarkAlpha(wordmarkAlpha) }
        launch { animateWordmarkOffsetY(wordmarkOffsetY, easeOutExpo) }
        launch { animateTaglineIn(taglineAlpha) }
        launch { IntroChimePlayer() }

        // The parent coroutine waits here while the launched children keep running. The longest
        // child, the 4550 ms bar, has finished by the time this wait ends.
        delay(4_600)

        // Dissolve exit
        launch { animateExitScale(exitScale) }
        // exitAlpha runs in the parent coroutine, so it blocks for its 400 ms. The 4600 ms wait
        // plus this 400 ms fade adds up to NELI_SPLASH_TOTAL_DURATION_MS.
        exitAlpha.animateTo(
            0f,
            animationSpec = tween(durationMillis = 400, easing = FastOutSlowInEasing),
        )

        // This runs once the fade reaches zero alpha, when the screen is fully transparent.
        onSplashFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .graphicsLayer {
                // Putting exit alpha and scale on the root layer fades and scales all three layers
                // as one unit.
                alpha = exitAlpha.value
                scaleX = exitScale.value
                scaleY = exitScale.value
            }
            .testTag("animated_splash_screen"),
        contentAlignment = Alignment.Center,
    ) {
        // ── Layer 1: Ambient energy glow + shockwave ─────────────────────
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // coerceIn keeps the glow alpha inside the valid colour range even if the animation
            // ever goes past 1.
            val glowAlpha = ambientGlow.value.coerceIn(0f, 1f)

            // Deep black base
            drawRect(Color.Black)

            // Warm pink/orange ambient bloom
            val pinkCenter = Offset(x = w * 0.28f, y = h * 0.36f)
            // The bloom radius scales with width, not height. On a 1080 px wide screen it is 777.6
            // px, so it spreads well past the left edge.
            val pinkRadius = w * 0.72f
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to neliPink.copy(alpha = glowAlpha * 0.24f),
                        0.45f to neliWarmOrange.copy(alpha = glowAlpha * 0.09f),
                        1f to Color.Transparent,
                    ),
                    center = pinkCenter,
                    radius = pinkRadius,
                ),
                radius = pinkRadius,
                center = pinkCenter,
            )

            // Cool electric counter-glow
            val cyberCenter = Offset(x = w * 0.74f, y = h * 0.60f)
            // The counter-glow sits down and to the right of the pink bloom and is about the same
            // size, so the two gradients overlap in the middle.
            val cyberRadius = w * 0.70f
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to neliNeonCyan.copy(alpha = glowAlpha * 0.20f),
                        0.45f to neliNeonPurple.copy(alpha = glowAlpha * 0.10f),
                        1f to Color.Transparent,
                    ),
                    center = cyberCenter,
                    radius = cyberRadius,
                ),
                radius = cyberRadius,
                center = cyberCenter,
            )

            // Expanding shockwave ring from logo center
            val sw = shockwaveProgress.value
            // The ring is drawn only while progress is strictly between the start and the end. At
            // 0 it would sit hidden behind the logo, and near 1 its alpha is almost zero.
            if (sw in 0.01f..0.99f) {
                val centerX = w * 0.5f
                val centerY = h * 0.45f
                val baseRadius = 56.dp.toPx()
                // The radius grows from 56 dp by up to 92 dp. At sw = 0.5 that gives 56 + 46 = 102
                // dp.
                val maxRadius = baseRadius + 92.dp.toPx() * sw
                // The ring fades as it grows. At sw = 0.5 its alpha is 0.5 × 0.55 = 0.275.
                val ringAlpha = (1f - sw).coerceIn(0f, 1f) * 0.55f
                // The stroke thins from 3 dp toward zero but never drops below 1 px, so the ring
                // stays visible until it is skipped.
                val strokeW = (3.dp.toPx() * (1f - sw)).coerceAtLeast(1f)

                // The sweep gradient starts and ends on neliGold, so there is no hard colour seam
                // where the sweep wraps around.
                drawCircle(
                    brush = Brush.sweepGradient(
                        colors = listOf(
                            neliGold,
                            neliPink,
                            neliNeonPurple,
                            neliNeonCyan,
                            neliGold,
                        ),
                        center = Offset(centerX, centerY),
                    ),
                    radius = maxRadius,
                    center = Offset(centerX, centerY),
                    alpha = ringAlpha,
                    style = Stroke(width = strokeW),
                )
            }
        }

        // ── Layer 2: Branded content ─────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 32.dp)
                .padding(bottom = 44.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Logo with neon bloom backing
            Box(
                modifier = Modifier
                    .size(116.dp)
                    .graphicsLayer {
                        // The logo's alpha and scale apply to the bloom and the bordered image
                        // together, because both sit inside this Box.
                        alpha = logoAlpha.value
                        scaleX = logoScale.value
                        scaleY = logoScale.value
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Neon bloom behind logo
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The bloom's radius is 0.85 of the smaller side, about 98.6 dp in the 116 dp
                    // box. graphicsLayer does not clip by default, so the glow spreads past the
                    // box edges. Without a center it is drawn at the canvas centre.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                neliPink.copy(alpha = 0.42f),
                                neliNeonBlue.copy(alpha = 0.22f),
                                Color.Transparent,
                            ),
                            radius = size.minDimension * 0.85f,
                        ),
                        radius = size.minDimension * 0.85f,
                    )
                }

                // Logo with gradient border ring
                Box(
                    modifier = Modifier
                        .size(112.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color(0xFF0A0A0A))
                        .border(
                            width = 2.dp,
                            brush = neliLogoGradientBrush,
                            shape = RoundedCornerShape(28.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The image uses 26 dp corners, inside the 28 dp clip and its 2 dp border, so
                    // the picture's corners stay inside the gradient ring. Crop fills the whole
                    // 112 dp square.
                    Image(
                        painter = painterResource(R.drawable.neli_logo),
                        contentDescription = stringResource(R.string.splash_logo_content_description),
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(26.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }

            Spacer(modifier = Modifier.height(22.dp))

            // Brand wordmark: prefix in white + suffix in logo gradient
            Row(
                modifier = Modifier.graphicsLayer {
                    // The wordmark's fade and slide apply to both Text pieces as one unit, so the
                    // prefix and suffix always move together.
                    alpha = wordmarkAlpha.value
                    translationY = wordmarkOffsetY.value
                },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The prefix is plain white, while the suffix below gets the logo gradient through
                // a brush on its TextStyle.
                Text(
                    text = stringResource(R.string.splash_brand_prefix),
                    color = Color.White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.8).sp,
                )
                // The font size, weight and letter spacing match the prefix exactly, so the two
                // strings read as one word.
                Text(
                    text = stringResource(R.string.splash_brand_suffix),
                    style = TextStyle(
                        brush = neliLogoGradientBrush,
                        fontSize = 38.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = (-0.8).sp,
                    ),
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // The tagline's 0.72 base alpha is multiplied by taglineAlpha in its layer, so it
            // never becomes fully opaque white.
            Text(
                text = stringResource(R.string.splash_tagline),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.2.sp,
                modifier = Modifier.graphicsLayer { alpha = taglineAlpha.value },
            )
        }

        // ── Layer 3: Loading progress bar (bottom) ───────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The bar has a fixed size of 180 × 4 dp, and its position comes from the bottom
            // alignment plus the navigation bar inset.
            Canvas(
                modifier = Modifier
                    .width(180.dp)
                    .height(4.dp),
            ) {
                val progress = loadingProgress.value
                val trackHeight = size.height
                // A corner radius of half the track height gives fully rounded, pill-shaped ends
                // on both the track and the fill.
                val cornerPx = CornerRadius(trackHeight / 2f, trackHeight / 2f)

                // Track
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.14f),
                    cornerRadius = cornerPx,
                )

                // Progress fill with gradient
                val fillWidth = size.width * progress.coerceIn(0f, 1f)
                // Very small fills are skipped. At 3x density the track is 540 px wide, so at
                // progress 0.001 the fill would be 0.54 px and is not drawn.
                if (fillWidth > 1f) {
                    drawRoundRect(
                        brush = Brush.horizontalGradient(
                            colors = neliLogoGradientColors,
                        ),
                        size = Size(fillWidth, trackHeight),
                        cornerRadius = cornerPx,
                    )
                }
            }
        }
    }
}
