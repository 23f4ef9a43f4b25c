/*
 * Draws one full-screen page of a TV live hero pager. It layers a channel-tinted gradient, artwork
 * loaded with Coil, two darkening scrims and a left-hand text column, with a channel logo chip in
 * the bottom-right corner. The page resolves everything from `slides[page]` and the channel-number
 * map. It keeps two pieces of state, the current artwork URL and a failure flag, which together
 * let a broken artwork image fall back once to the channel logo. Selecting the watch button passes
 * the slide's channel to `onChannelSelected`.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.data.ChannelRepository
import com.example.model.LiveChannel
import com.example.ui.components.LiveIndicatorBadge
import com.example.ui.components.resolveChannelGlowPalette
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliLogoButtonBrush
import com.example.ui.theme.NeliLogoGradientBrush
import com.example.ui.tv.tvPlayerControlFocus

// One page of the smart TV live hero slider: artwork, channel badges, titles and the watch button.
@Composable
private fun PagerScope.SmartTvLiveHeroPage(
    slides: List<HomeHeroSlide>,
    channelNumbers: Map<String, Int>,
    context: Context,
    onChannelSelected: (LiveChannel) -> Unit,
    page: Int,
) {
    // `page` must be a valid index into `slides`, because indexing a list out of range throws.
    val slide = slides[page]
    val channel = slide.channel
    // This is null when the map has no entry for the channel id; every number-dependent element
    // below then stays hidden.
    val channelNumber = channelNumbers[channel.id]
    // The palette is recomputed only when the channel's id, name or categories change, not on
    // every recomposition.
    val glow = remember(channel.id, channel.name, channel.categories) { resolveChannelGlowPalette(channel) }
    val logoUrl = remember(channel.id, channel.name) { ChannelRepository.resolveGuaranteedChannelLogoUrl(channel) }
    // The state starts as the slide's own artwork URL and is recreated when the slide id or that
    // URL changes. The error handlers below may replace it with the logo URL.
    var artworkUrl by remember(slide.id, slide.artworkUrl) {
        mutableStateOf(slide.artworkUrl)
    }
    // Keyed on `artworkUrl`, so switching to the logo URL recreates this flag as
    // `logoUrl.isBlank()`, which is false for a real logo. The `true` written beside that switch
    // lands on the discarded state, so the logo still gets its own load attempt. A blank starting
    // URL counts as failed immediately.
    var artworkFailed by remember(slide.id, artworkUrl) { mutableStateOf(artworkUrl.isBlank()) }
    // With a limit of 2, only the first bullet splits the title: "Sports • Live • HD" gives
    // "Sports" and "Live • HD". Titles without a bullet go through `splitHeroDisplayTitle`.
    val (titleMain, titleCyan) = remember(slide.displayTitle) {
        // A bullet in the title splits it into a plain part and a branded part.
        if (slide.displayTitle.contains("•")) {
            val parts = slide.displayTitle.split("•", limit = 2)
            parts[0].trim() to (if (parts.size > 1) parts[1] else "").trim()
        } else {
            splitHeroDisplayTitle(slide.displayTitle)
        }
    }
    // Falls back in order: the trimmed `category`, then the first non-blank entry of `categories`
    // (untrimmed), then "Live TV". For example, category "  " with categories ["", "News"] gives
    // "News".
    val categoryLabel = remember(channel.category, channel.categories) {
        channel.category.trim().ifBlank {
            channel.categories.firstOrNull { category -> category.isNotBlank() }.orEmpty()
        }.ifBlank { "Live TV" }
    }
    // The request is rebuilt only when the slide, the artwork URL or the layout mode changes. A
    // blank URL becomes null data, so Coil has nothing to fetch. The image is decoded at 1280×720,
    // sent with a browser-style User-Agent header, and cached in memory and on disk.
    val artworkRequest = remember(slide.id, artworkUrl, slide.isTvLandscape) {
        ImageRequest.Builder(context)
            .data(artworkUrl.ifBlank { null })
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36",
            )
            .size(1280, 720)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .build()
    }
    // This diagonal backdrop runs from near-black into the channel's glow colours at 42% and 24%
    // alpha. It is all that shows behind the scrims when no artwork is displayed.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF060913),
                        glow.primaryGlow.copy(alpha = 0.42f),
                        glow.secondaryGlow.copy(alpha = 0.24f),
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(1100f, 520f),
                ),
            ),
    ) {
        // Landscape slides fill the whole page with a centre crop. Other slides occupy only the
        // right 56%, cropped from the top centre.
        if (slide.isTvLandscape) {
            // Once `artworkFailed` is true, the image is removed from composition entirely rather
            // than left as an empty image.
            if (!artworkFailed && artworkUrl.isNotBlank()) {
                AsyncImage(
                    model = artworkRequest,
                    contentDescription = "${slide.displayTitle} Live TV banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.Center,
                    onSuccess = {
                        artworkFailed = false
                    },
                    onError = {
                        if (logoUrl.isNotBlank() && artworkUrl != logoUrl) {
                            // First failure on the slide's artwork switches to the logo. This only
                            // happens when a logo exists and differs from the URL that just
                            // failed.
                            artworkUrl = logoUrl
                            artworkFailed = true
                        } else {
                            // Reached when the logo itself failed or there was no distinct logo to
                            // try. The URL key is unchanged, so the flag sticks and only the
                            // gradient backdrop remains.
                            artworkFailed = true
                        }
                    },
                )
            }
        } else {
            // Same guard as the landscape branch, so both layouts share one failure state.
            if (!artworkFailed && artworkUrl.isNotBlank()) {
                AsyncImage(
                    model = artworkRequest,
                    contentDescription = "${channel.name} Live TV artwork",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(0.56f)
                        .fillMaxHeight(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopCenter,
                    onSuccess = {
                        artworkFailed = false
                    },
                    onError = {
                        if (logoUrl.isNotBlank() && artworkUrl != logoUrl) {
                            // Same one-step fallback to the logo as in the landscape branch.
                            artworkUrl = logoUrl
                            artworkFailed = true
                        } else {
                            // Terminal failure for portrait artwork, which leaves the backdrop
                            // visible behind the text.
                            artworkFailed = true
                        }
                    },
                )
            }
        }
        // The left side is nearly opaque and the right side clear, so text in the left 62% stays
        // readable over any artwork.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color(0xF705070E),
                        0.38f to Color(0xE005070E),
                        0.58f to Color(0x8805070E),
                        0.78f to Color(0x2605070E),
                        1f to Color.Transparent,
                    ),
                ),
        )
        // Darkens the top slightly and the bottom strongly, which sets off the logo chip and the
        // button row.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x4005070E),
                        0.55f to Color.Transparent,
                        1f to Color(0xCC05070E),
                    ),
                ),
        )
        // The column takes 62% of the width and is centred vertically at the start edge, so it
        // overlaps the portrait artwork's 56% by a little.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(0.62f)
                .padding(start = 28.dp, top = 18.dp, end = 16.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                LiveIndicatorBadge()
                // Zero and negative numbers are treated as absent, the same as a missing map
                // entry.
                if (channelNumber != null && channelNumber > 0) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xDD080D1B))
                            .border(1.dp, NeliGenreCyan.copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 2.5.dp),
                    ) {
                        // The number is padded to at least two digits: 7 shows as "CH 07", while
                        // 123 shows as "CH 123".
                        Text(
                            text = "CH ${channelNumber.toString().padStart(2, '0')}",
                            color = NeliGenreCyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.6.sp,
                        )
                    }
                }
                // This badge always appears, because `categoryLabel` can never be blank.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 2.5.dp),
                ) {
                    Text(
                        text = "$categoryLabel • HD",
                        color = Color(0xFFE2E8F0),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both title parts share one row and are limited to one line each, so a long first
                // part can ellipsize before the branded part.
                Text(
                    text = titleMain,
                    color = Color.White,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.6).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The gradient-brush part is omitted when the split produced nothing after the
                // bullet.
                if (titleCyan.isNotBlank()) {
                    Text(
                        text = titleCyan,
                        style = TextStyle(
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = (-0.5).sp,
                            brush = NeliLogoGradientBrush,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The subtitle is capped at two lines, so long descriptions cannot push the button row
            // off the page.
            Text(
                text = slide.subtitle,
                color = Color(0xFFD4D8E4),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both the TV focus modifier's `onClick` and `clickable` invoke the same callback,
                // so remote and touch selection behave alike.
                Row(
                    modifier = Modifier
                        .tvPlayerControlFocus(
                            shape = RoundedCornerShape(24.dp),
                            scale = 1.05f,
                            borderWidth = 2.2.dp,
                            onClick = { onChannelSelected(channel) },
                        )
                        .clip(RoundedCornerShape(24.dp))
                        .background(NeliLogoButtonBrush)
                        .clickable {
                            onChannelSelected(channel)
                        }
                        .padding(horizontal = 22.dp, vertical = 10.dp)
                        .testTag("tv_live_hero_watch_btn_$page"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Watch ${channel.name} Live",
                        tint = Color.White,
                        modifier = Modifier.size(19.dp),
                    )
                    Text(
                        text = "Watch Live Now",
                        color = Color.White,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                // The hint uses the same positive-number condition as the channel badge, so the
                // two appear together.
                if (channelNumber != null && channelNumber > 0) {
                    Text(
                        text = "Press OK to tune in",
                        color = Color(0xFF94A3B8),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }
        // The logo chip is skipped when no logo URL resolved. In that case the artwork fallback in
        // the error handlers is also never taken.
        if (logoUrl.isNotBlank()) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xCC060913))
                    .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Unlike the artwork request, this one is built inline on each composition. It
                    // decodes at 96×96 for a 26 dp slot and skips the crossfade.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(logoUrl)
                            .size(96, 96)
                            .crossfade(false)
                            .build(),
                        contentDescription = "${channel.name} logo",
                        modifier = Modifier
                            .size(26.dp)
                            .clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    // The channel name is limited to one line with an ellipsis, so a long name
                    // cannot widen the chip past the row.
                    Text(
                        text = channel.name,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
