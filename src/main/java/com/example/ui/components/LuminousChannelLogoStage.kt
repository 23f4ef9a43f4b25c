/*
 * Renders a channel's logo on a colored stage, either as a large rounded card or as a small
 * circular badge, and falls back to a text label when no image can be shown.
 * resolveChannelGlowPalette picks colors from the channel's name and categories, and both
 * composables use it for their background. Each composable gets a primary and a fallback logo URL
 * from ChannelRepository and holds the URL currently being tried in Compose state. A failed load
 * moves that state to the fallback URL once. A second failure sets a broken flag, which swaps the
 * image for an icon and initials or for a monogram.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.data.ChannelRepository
import com.example.model.LiveChannel
import java.util.Locale

// The stage's colours for one channel: two glows for the background gradient and the badge accent.
data class ChannelGlowPalette(val primaryGlow: Color, val secondaryGlow: Color, val badgeAccent: Color)

/**
 * Returns the palette of the first branch that matches, so branch order decides any overlap. For
 * example, "Azam Sports HD" with no categories misses the "azam one" and "azam two" checks and the
 * movie checks, then matches "sport", so it never reaches the general azam branch further down.
 */
fun resolveChannelGlowPalette(channel: LiveChannel): ChannelGlowPalette {
    // Joining every category into one lowercase string lets a single contains() test all of them.
    // With an empty category list this is an empty string, and only the name checks can match.
    val categorySignature = channel.categories.joinToString(" ").lowercase(Locale.ROOT)
    // Locale.ROOT keeps lowercasing the same on every device, so locale-specific case rules cannot
    // change which substrings match.
    val normalizedName = channel.name.lowercase(Locale.ROOT)

    return when {
        // The two exact Azam channel names are tested first so they get their own palettes before
        // the broader genre and azam checks.
        normalizedName.contains("azam one") -> {
            ChannelGlowPalette(Color(0xFF4A2812), Color(0xFF1A0E08), Color(0xFFEA580C))
        }
        normalizedName.contains("azam two") -> {
            ChannelGlowPalette(Color(0xFF102A54), Color(0xFF071328), Color(0xFF2563EB))
        }
        // All checks are plain substring tests, so any name that contains a token matches, even
        // when the token sits inside a longer word.
        normalizedName.contains("sinema") || categorySignature.contains("movie") ||
            normalizedName.contains("kix") || normalizedName.contains("mbc 2") ||
            normalizedName.contains("mbc action") || normalizedName.contains("film") -> {
            ChannelGlowPalette(Color(0xFF3E3A10), Color(0xFF141307), Color(0xFFCA8A04))
        }
        categorySignature.contains("sport") || normalizedName.contains("sport") ||
            normalizedName.contains("espn") || normalizedName.contains("bein") ||
            normalizedName.contains("mutv") || normalizedName.contains("lfc") ||
            normalizedName.contains("epl") || normalizedName.contains("fifa") -> {
            ChannelGlowPalette(Color(0xFF0D2E2A), Color(0xFF07141F), Color(0xFF0F766E))
        }
        // Kid detection uses short tokens such as "tom", "pop" and "fix", so a name containing any
        // of them lands here unless an earlier branch already matched.
        categorySignature.contains("kid") || normalizedName.contains("tom") ||
            normalizedName.contains("pop") || normalizedName.contains("cartoon") ||
            normalizedName.contains("baby") || normalizedName.contains("cbeebies") ||
            normalizedName.contains("mbc 3") || normalizedName.contains("fix") ||
            normalizedName.contains("anime") -> {
            ChannelGlowPalette(Color(0xFF2B2512), Color(0xFF11141E), Color(0xFFD97706))
        }
        categorySignature.contains("news") || normalizedName.contains("bbc") ||
            normalizedName.contains("cnn") || normalizedName.contains("jazeera") ||
            normalizedName.contains("africa news") || normalizedName.contains("cgtn") ||
            normalizedName.contains("utv") || normalizedName.contains("ntv") ||
            normalizedName.contains("tv47") -> {
            ChannelGlowPalette(Color(0xFF3B1218), Color(0xFF14090B), Color(0xFFE50914))
        }
        categorySignature.contains("music") || normalizedName.contains("wasafi") ||
            normalizedName.contains("crown") || normalizedName.contains("trace") ||
            normalizedName.contains("music") -> {
            ChannelGlowPalette(Color(0xFF2F1729), Color(0xFF120A12), Color(0xFFBE185D))
        }
        // The isAzam flag and the "tanzania" category are checked only after every genre branch,
        // so an Azam channel that is also sports or news keeps the genre palette.
        channel.isAzam || normalizedName.contains("azam") ||
            categorySignature.contains("tanzania") -> {
            ChannelGlowPalette(Color(0xFF17263D), Color(0xFF090E18), Color(0xFF1D4ED8))
        }
        else -> ChannelGlowPalette(Color(0xFF1E222A), Color(0xFF0A0B0E), Color(0xFF3F3F46))
    }
}

@Composable
fun LuminousChannelLogoStage(
    channel: LiveChannel,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
    edgeInset: Dp = 10.dp,
    outerPadding: Dp = 0.dp,
    imagePadding: Dp = 12.dp,
    compact: Boolean = false,
    width: Int = 360,
    height: Int = 220,
    testTagPrefix: String = "channel_logo_stage"
) {
    val context = LocalContext.current
    // The palette depends only on name and categories, so these keys, together with id, decide
    // when it is recomputed.
    val palette = remember(channel.id, channel.name, channel.categories) {
        resolveChannelGlowPalette(channel)
    }
    val logoUrl = remember(channel.id, channel.thumbnailUrl) {
        ChannelRepository.resolveGuaranteedChannelLogoUrl(channel)
    }
    val fallbackLogoUrl = remember(channel.id, channel.name) {
        ChannelRepository.resolveFallbackChannelLogoUrl(channel)
    }
    // Holds the URL currently being tried, starting at the primary URL. It is recreated, and so
    // reset, whenever the channel or its primary URL changes.
    val resolvedLogoUrl = remember(channel.id, logoUrl) { mutableStateOf(logoUrl) }
    // Keyed on the current URL value, so switching to the fallback URL creates a new flag. That
    // flag starts as false unless the URL is blank, which gives the fallback image its own chance
    // to load.
    val logoBroken = remember(channel.id, resolvedLogoUrl.value) {
        mutableStateOf(resolvedLogoUrl.value.isBlank())
    }
    // Builds initials from the first two words, so "Azam Two" gives "AT". A one-word name gives
    // its first three characters, so "Citizen" gives "CIT", and a blank name gives an empty label.
    val fallbackLabel = remember(channel.name) {
        val words = channel.name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.size >= 2) {
            "${words[0].first()}${words[1].first()}".uppercase(Locale.ROOT)
        } else {
            channel.name.trim().take(3).uppercase(Locale.ROOT)
        }
    }
    val stageShape = RoundedCornerShape(cornerRadius)
    // Blends the two palette glows into a fixed near-black final stop, top to bottom.
    val gradientBrush = remember(palette) {
        Brush.verticalGradient(
            colors = listOf(
                palette.primaryGlow,
                palette.secondaryGlow,
                Color(0xFF050505)
            )
        )
    }
    // The request is rebuilt when the URL being tried changes, which is how the fallback URL gets
    // requested after onError. It is also rebuilt when the decode size changes.
    val imageRequest = remember(channel.id, resolvedLogoUrl.value, width, height) {
        // A blank URL becomes null data. The request is sized to width by height, caches in memory
        // and on disk, and sends a fixed User-Agent header.
        ImageRequest.Builder(context)
            .data(resolvedLogoUrl.value.ifBlank { null })
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            )
            .size(width, height)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(false)
            .build()
    }

    // Clipping before the background makes the gradient follow the rounded corners. Padding comes
    // after the background, so the gradient also fills the padded margin.
    Box(
        modifier = modifier
            .clip(stageShape)
            .background(gradientBrush)
            .padding(outerPadding)
            .testTag("${testTagPrefix}_${channel.id}"),
        contentAlignment = Alignment.Center
    ) {
        if (resolvedLogoUrl.value.isNotBlank() && !logoBroken.value) {
            // A positive imagePadding pads all sides evenly. At zero or below, uneven defaults of
            // 18, 20, 18 and 40 dp apply, so the logo sits higher with more room below it.
            AsyncImage(
                model = imageRequest,
                contentDescription = "${channel.name} logo",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        start = if (imagePadding > 0.dp) imagePadding else 18.dp,
                        top = if (imagePadding > 0.dp) imagePadding else 20.dp,
                        end = if (imagePadding > 0.dp) imagePadding else 18.dp,
                        bottom = if (imagePadding > 0.dp) imagePadding else 40.dp
                    ),
                onSuccess = { logoBroken.value = false },
                onError = {
                    // Try the fallback logo once before showing the text placeholder
                    if (resolvedLogoUrl.value != fallbackLogoUrl && !fallbackLogoUrl.isBlank()) {
                        // Changing this state rebuilds the image request and the broken flag, so
                        // the fallback URL is loaded on the next composition.
                        resolvedLogoUrl.value = fallbackLogoUrl
                    } else {
                        // This runs when the fallback has also failed, when the fallback is blank,
                        // or when it equals the primary URL. After it, the placeholder replaces
                        // the image until the URL state changes.
                        logoBroken.value = true
                    }
                },
                contentScale = ContentScale.Fit
            )
        } else {
            // The placeholder shows when no URL is available or both URLs have failed, and its
            // sizes shrink when compact is true.
            Column(
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.LiveTv,
                    contentDescription = "${channel.name} logo",
                    modifier = Modifier.size(if (compact) 16.dp else 22.dp),
                    tint = Color.White.copy(alpha = 0.9f)
                )
                Text(
                    text = fallbackLabel,
                    color = Color.White,
                    fontSize = if (compact) 12.sp else 16.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.8.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Draws a circular avatar for the channel. It uses the same primary-then-fallback loading as the
 * logo stage, but shows a two-letter monogram on the palette's badge accent when no image can be
 * shown.
 */
@Composable
fun ChannelMiniLogoBadge(
    channel: LiveChannel,
    badgeSize: Dp = 34.dp,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val palette = remember(channel.id, channel.name, channel.categories) {
        resolveChannelGlowPalette(channel)
    }
    val logoUrl = remember(channel.id, channel.thumbnailUrl) {
        ChannelRepository.resolveGuaranteedChannelLogoUrl(channel)
    }
    val fallbackLogoUrl = remember(channel.id, channel.name) {
        ChannelRepository.resolveFallbackChannelLogoUrl(channel)
    }
    val resolvedLogoUrl = remember(channel.id, logoUrl) { mutableStateOf(logoUrl) }
    // Works like the stage's broken flag: a new URL value gives the fallback a new flag that
    // starts as false.
    val logoBroken = remember(channel.id, resolvedLogoUrl.value) { mutableStateOf(resolvedLogoUrl.value.isBlank()) }
    // Same initials rule as the stage label, except a single-word name keeps only two characters,
    // so "Citizen" gives "CI".
    val monogram = remember(channel.name) {
        val words = channel.name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.size >= 2) {
            "${words[0].first()}${words[1].first()}".uppercase(Locale.ROOT)
        } else {
            channel.name.trim().take(2).uppercase(Locale.ROOT)
        }
    }
    // The decode size is fixed at 120 by 120 pixels whatever badgeSize is, so only the URL change
    // after a failure rebuilds this request.
    val request = remember(channel.id, resolvedLogoUrl.value) {
        ImageRequest.Builder(context)
            .data(resolvedLogoUrl.value.ifBlank { null })
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            )
            .size(120, 120)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(false)
            .build()
    }

    // The image condition is checked again here. A loaded logo gets a dark fill and 4 dp of inset
    // padding, while the monogram sits on the palette's accent color with no padding.
    Box(
        modifier = modifier
            .size(badgeSize)
            .clip(CircleShape)
            .background(if (resolvedLogoUrl.value.isNotBlank() && !logoBroken.value) Color(0xFF0A0A0A) else palette.badgeAccent)
            .border(1.dp, Color(0xFF2E2E2E), CircleShape)
            .padding(if (resolvedLogoUrl.value.isNotBlank() && !logoBroken.value) 4.dp else 0.dp)
            .testTag("channel_avatar_logo_${channel.id}"),
        contentAlignment = Alignment.Center
    ) {
        if (resolvedLogoUrl.value.isNotBlank() && !logoBroken.value) {
            AsyncImage(
                model = request,
                contentDescription = "${channel.name} avatar",
                modifier = Modifier.fillMaxSize(),
                onError = {
                    // Try the fallback logo once before showing the monogram
                    if (resolvedLogoUrl.value != fallbackLogoUrl && !fallbackLogoUrl.isBlank()) {
                        // Moves the badge to the fallback URL, which rebuilds the request and the
                        // broken flag. A failure there sets the broken flag instead, because the
                        // URLs then match.
                        resolvedLogoUrl.value = fallbackLogoUrl
                    } else {
                        logoBroken.value = true
                    }
                },
                contentScale = ContentScale.Fit
            )
        } else {
            // Badges of 30 dp or smaller use 9.5 sp text so two letters still fit on one line
            // without wrapping.
            Text(
                text = monogram,
                color = Color.White,
                fontSize = if (badgeSize <= 30.dp) 9.5.sp else 11.sp,
                fontWeight = FontWeight.ExtraBold,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
