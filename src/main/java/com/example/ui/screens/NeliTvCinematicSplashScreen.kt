/*
 * The launch splash on a TV: an ambient glow, the logo sliding in with a pulse and a shockwave
 * ring, a horizon line drawn across the screen, the wordmark revealed with a neon glow, and a
 * loading bar, then a scaled fade-out after which onSplashFinished runs. The phases are the TV
 * animation pieces in this package.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.neliLogoGradientBrush
import com.example.ui.theme.neliLogoGradientColors
import com.example.ui.theme.neliNeonCyan
import com.example.ui.theme.neliNeonPurple
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun NeliTvCinematicSplashScreen(onSplashFinished: () -> Unit) {
    val cinemaEaseOut = remember { CubicBezierEasing(0.16f, 1f, 0.3f, 1f) }
    val slideEase = remember { CubicBezierEasing(0.22f, 1f, 0.36f, 1f) }
    val ambientGlowAlpha = remember { Animatable(0f) }
    val logoSlideProgress = remember { Animatable(0f) }
    val logoAlpha = remember { Animatable(0f) }
    val logoScale = remember { Animatable(0.9f) }
    val shockwaveProgress = remember { Animatable(0f) }
    val tvNeonIgnition = remember { Animatable(0f) }
    val horizonLineProgress = remember { Animatable(0f) }
    val wordRevealProgress = remember { Animatable(0f) }
    val wordGrowScale = remember { Animatable(1f) }
    val tvLoadingProgress = remember { Animatable(0f) }
    val exitScale = remember { Animatable(1f) }
    val exitAlpha = remember { Animatable(1f) }

    LaunchedEffect(Unit) {
        launch {
            AmbientGlowFadeIn(ambientGlowAlpha)
            AmbientGlowBrighten(ambientGlowAlpha)
        }
        launch { LogoSlideIn(logoSlideProgress, slideEase) }
        launch { LogoFadeIn(logoAlpha) }
        launch { LogoScalePulse(logoScale, cinemaEaseOut) }
        launch { ShockwaveExpand(shockwaveProgress, cinemaEaseOut) }
        launch { tvNeonIgnitionAnimation(tvNeonIgnition) }
        launch { horizonLineAnimation(horizonLineProgress, slideEase) }
        launch { wordRevealAnimation(wordRevealProgress, slideEase) }
        launch { wordGrowAnimation(wordGrowScale, cinemaEaseOut) }
        launch { tvLoadingProgressAnimation(tvLoadingProgress) }
        // The loading bar ends at 4500 ms; the exit starts just after it.
        delay(4_600)
        launch { exitScaleAnimation(exitScale) }
        exitAlpha.animateTo(0f, animationSpec = tween(durationMillis = 400))
        onSplashFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .graphicsLayer {
                alpha = exitAlpha.value
                scaleX = exitScale.value
                scaleY = exitScale.value
            }
            .testTag("tv_cinematic_splash_screen"),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val center = Offset(size.width / 2f, size.height / 2f)
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(neliNeonPurple.copy(alpha = 0.45f * ambientGlowAlpha.value), Color.Transparent),
                    center = center,
                    radius = size.minDimension * 0.9f,
                ),
                radius = size.minDimension * 0.9f,
                center = center,
            )
            val ring = shockwaveProgress.value
            if (ring > 0f && ring < 1f) {
                drawCircle(
                    color = neliNeonCyan.copy(alpha = 1f - ring),
                    radius = size.minDimension * 0.5f * ring,
                    center = center,
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
            val lineWidth = size.width * 0.8f * horizonLineProgress.value
            drawLine(
                brush = Brush.horizontalGradient(neliLogoGradientColors),
                start = Offset(center.x - lineWidth / 2f, size.height * 0.72f),
                end = Offset(center.x + lineWidth / 2f, size.height * 0.72f),
                strokeWidth = 2.dp.toPx(),
            )
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.neli_logo),
                contentDescription = stringResource(R.string.splash_logo_content_description),
                modifier = Modifier
                    .size(140.dp)
                    .graphicsLayer {
                        alpha = logoAlpha.value
                        scaleX = logoScale.value
                        scaleY = logoScale.value
                        translationX = (1f - logoSlideProgress.value) * -160.dp.toPx()
                    }
                    .clip(RoundedCornerShape(32.dp)),
            )
            Spacer(modifier = Modifier.height(28.dp))
            Row(
                modifier = Modifier.graphicsLayer {
                    alpha = wordRevealProgress.value
                    translationY = (1f - wordRevealProgress.value) * 32.dp.toPx()
                    scaleX = wordGrowScale.value
                    scaleY = wordGrowScale.value
                },
            ) {
                val glow = Shadow(color = neliNeonCyan.copy(alpha = tvNeonIgnition.value), blurRadius = 24f * tvNeonIgnition.value)
                Text(
                    text = stringResource(R.string.splash_brand_prefix),
                    style = TextStyle(color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.Black, shadow = glow),
                )
                Text(
                    text = stringResource(R.string.splash_brand_suffix),
                    style = TextStyle(brush = neliLogoGradientBrush, fontSize = 56.sp, fontWeight = FontWeight.Black, shadow = glow),
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.splash_tagline),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 20.sp,
                modifier = Modifier.graphicsLayer { alpha = wordRevealProgress.value },
            )
        }

        Canvas(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp)
                .width(320.dp)
                .height(5.dp),
        ) {
            val corner = CornerRadius(size.height / 2f, size.height / 2f)
            drawRoundRect(color = Color.White.copy(alpha = 0.14f), cornerRadius = corner)
            val fill = size.width * tvLoadingProgress.value.coerceIn(0f, 1f)
            if (fill > 1f) {
                drawRoundRect(
                    brush = Brush.horizontalGradient(neliLogoGradientColors),
                    size = Size(fill, size.height),
                    cornerRadius = corner,
                )
            }
        }
    }
}
