/*
 * Renders one slide of the home screen's live TV hero pager as a full-bleed clickable Box. At the
 * back sits artwork or a palette gradient, with dark scrims over it, and a bottom-left column
 * holds a live badge, a one- or two-line title, a subtitle and a watch button. Artwork loads
 * through a Coil ImageRequest, and its success and error callbacks go to outside helpers along
 * with two remembered states: the current artwork URL and a missing-artwork flag. The flag is
 * rebuilt whenever the URL changes, so the choice between image and gradient is made again.
 * Landscape TV slides and portrait slides differ in decode size, image placement and scrim shape.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.data.ChannelRepository
import com.example.model.LiveChannel
import com.example.ui.components.LiveIndicatorBadge
import com.example.ui.components.resolveChannelGlowPalette
import com.example.ui.theme.neliLogoButtonBrush
import com.example.ui.theme.neliLogoGradientBrush
import com.example.ui.tv.tvGeminiFocusable

// One page of the live TV hero banner inside the home pager: artwork, gradients,
// title, subtitle and watch button for one slide.
@Composable
private fun PagerScope.LiveTvHeroBannerPage(
    slides: List<HomeHeroSlide>,
    onChannelClick: (LiveChannel) -> Unit,
    isCompact: Boolean,
    isMedium: Boolean,
    isExpanded: Boolean,
    page: Int
) {
    // The page is used directly as an index into slides, so the pager's page count must not exceed
    // slides.size or this throws IndexOutOfBoundsException.
    val slide = slides[page]
    val channel = slide.channel
    val context = LocalContext.current
    // Keyed on id, name and categories, so the palette lookup reruns only when one of them
    // changes, not on every pager recomposition.
    val heroPalette = remember(channel.id, channel.name, channel.categories) {
        resolveChannelGlowPalette(channel)
    }
    // Resolved once per channel id and name, then captured by both error callbacks below.
    val logoUrl = remember(channel.id, channel.name) {
        ChannelRepository.resolveGuaranteedChannelLogoUrl(channel)
    }
    val slideId = slide.id

    // Holds the URL actually being loaded, seeded from the slide. It is keyed on slide id and
    // artwork URL, so a different slide or new slide artwork resets it, while values written into
    // it by the callbacks survive recomposition.
    val artworkUrlState = remember(slideId, slide.artworkUrl) {
        mutableStateOf(slide.artworkUrl)
    }
    val artworkUrl = readArtworkUrl(artworkUrlState)
    // Keyed on the current artworkUrl, so every URL change gives a fresh flag that starts true
    // only for a blank URL. For example, moving from a blank URL to a non-blank one starts with
    // the flag false, and the AsyncImage branch is taken.
    val artworkMissingState = remember(slideId, artworkUrl) {
        mutableStateOf(artworkUrl.isBlank())
    }
    val isArtworkMissing = readBlankFlag(artworkMissingState)
    val displayTitle = slide.displayTitle
    // A bullet in the title takes precedence over splitHeroDisplayTitle, and the text is cut at
    // the first bullet only. So 'News • Live • HD' gives 'News' and 'Live • HD', while 'Sports •'
    // gives 'Sports' and an empty second line that the layout hides.
    val (primaryTitle, secondaryTitle) = remember(displayTitle) {
        if (displayTitle.contains("•")) {
            val split = displayTitle.split("•", limit = 2)
            split[0].trim() to split.getOrElse(1) { "" }.trim()
        } else {
            splitHeroDisplayTitle(displayTitle)
        }
    }
    // Decode size handed to Coil: 1280×720 for landscape TV slides and 640×860 for portrait ones.
    val targetWidth = if (slide.isTvLandscape) 1280 else 640
    val targetHeight = if (slide.isTvLandscape) 720 else 860

    // Rebuilt only when the slide, URL or orientation changes, so AsyncImage sees the same request
    // across recompositions. A blank URL is sent as null data, a fixed User-Agent header goes with
    // every request, and both memory and disk caching are on.
    val imageRequest = remember(slideId, artworkUrl, slide.isTvLandscape) {
        ImageRequest.Builder(context)
            .data(if (artworkUrl.isBlank()) null else artworkUrl)
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            )
            .size(targetWidth, targetHeight)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(false)
            .build()
    }
    val isCompactHero = isCompact
    val heroArtworkContentScale = ContentScale.Crop
    val heroArtworkAlignment = Alignment.TopCenter
    // Remembered per callback and channel, so the Box's click lambda keeps its identity between
    // recompositions.
    val onPrimaryClick = remember(onChannelClick, channel) { { openChannel(onChannelClick, channel) } }
    // Medium and expanded share 36 sp, compact drops to 27 sp, and 31 sp is used when no size flag
    // is set. The line height in each case is the font size plus 2 sp.
    val titleFontSize = if (isExpanded || isMedium) 36.sp else if (isCompactHero) 27.sp else 31.sp
    val titleLineHeight = if (isExpanded || isMedium) 38.sp else if (isCompactHero) 29.sp else 33.sp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .clickable(onClick = onPrimaryClick)
    ) {
        // Landscape TV slides fill the whole banner with artwork. Portrait slides place the
        // artwork in the right part of the banner over a gradient base.
        if (slide.isTvLandscape) {
            // Either a set missing flag or a blank URL swaps the image for a diagonal palette
            // gradient.
            if (isArtworkMissing || artworkUrl.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                listOf(heroPalette.primaryGlow, heroPalette.secondaryGlow, Color(0xFF000000))
                            )
                        )
                )
            } else {
                // Remembered on the state object so the same lambda is reused. The helper receives
                // the MutableState itself, not its current value.
                val onSuccess = remember(artworkMissingState) {
                    { result: AsyncImagePainter.State.Success ->
                        onTvSuccess(artworkMissingState, result)
                    }
                }
                // The helper gets the logo URL and both states. Any value it writes into
                // artworkUrlState rebuilds the request and the missing flag on the next
                // recomposition.
                val onError = remember(artworkUrlState, logoUrl, artworkMissingState) {
                    { result: AsyncImagePainter.State.Error ->
                        onTvError(logoUrl, artworkUrlState, artworkMissingState, result)
                    }
                }
                AsyncImage(
                    model = imageRequest,
                    contentDescription = "${slide.displayTitle} TV banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.Center,
                    onSuccess = onSuccess,
                    onError = onError
                )
            }
            // Left-to-right scrim, darkest behind the text column and clear at the right edge, so
            // the title stays readable over bright artwork.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to Color(0xF2000000),
                            0.34f to Color(0xB8000000),
                            0.58f to Color(0x38000000),
                            1f to Color.Transparent
                        )
                    )
            )
        } else {
            // Portrait base layer: black blending into translucent palette glows. It is shown
            // alone when artwork is missing and behind the artwork otherwise. The end offset is in
            // pixels, so the diagonal covers a fixed distance whatever the screen size.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF000000),
                                heroPalette.primaryGlow.copy(alpha = 0.42f),
                                heroPalette.secondaryGlow.copy(alpha = 0.25f)
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(900f, 700f)
                        )
                    )
            )

            if (isArtworkMissing || artworkUrl.isBlank()) {
                // Placeholder gradient handled by the Box background above
            } else {
                // Same success wiring as the landscape branch, routed to the portrait helper.
                val onSuccess = remember(artworkMissingState) {
                    { result: AsyncImagePainter.State.Success ->
                        onPortraitSuccess(artworkMissingState, result)
                    }
                }
                // Same inputs as the landscape error callback, routed to the portrait helper.
                val onError = remember(artworkUrlState, logoUrl, artworkMissingState) {
                    { result: AsyncImagePainter.State.Error ->
                        onPortraitError(logoUrl, artworkUrlState, artworkMissingState, result)
                    }
                }
                // Anchored to the right edge, taking 62% of the width on medium layouts and 72%
                // otherwise. It is cropped from the top centre, so the upper part of the artwork
                // stays visible.
                AsyncImage(
                    model = imageRequest,
                    contentDescription = "${channel.name} portrait hero artwork",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(if (isMedium) 0.62f else 0.72f)
                        .fillMaxHeight(),
                    contentScale = heroArtworkContentScale,
                    alignment = heroArtworkAlignment,
                    onSuccess = onSuccess,
                    onError = onError
                )
            }
            // Fully opaque at the left edge, so the left side of the right-anchored artwork blends
            // into the text area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to Color(0xFF000000),
                            0.28f to Color(0xEE000000),
                            0.46f to Color(0x99000000),
                            0.66f to Color(0x28000000),
                            1f to Color.Transparent
                        )
                    )
            )
        }

        // Vertical scrim drawn in both layouts, dark at the top and fully opaque at the bottom,
        // where the text column sits.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x99000000),
                        0.24f to Color.Transparent,
                        0.68f to Color(0x4D000000),
                        0.88f to Color(0xDD000000),
                        1f to Color(0xFF000000)
                    )
                )
        )

        // The text column gets a smaller share of the width as the layout grows: 64% on compact or
        // default, 56% on medium and 54% on expanded.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(if (isExpanded) 0.54f else if (isMedium) 0.56f else 0.64f)
                .padding(start = 20.dp, end = 8.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LiveIndicatorBadge()

            // Negative spacing pulls the two title lines together so they read as one heading.
            Column(
                verticalArrangement = Arrangement.spacedBy(-4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = primaryTitle,
                    color = Color.White,
                    fontSize = titleFontSize,
                    fontWeight = FontWeight.Black,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    lineHeight = titleLineHeight,
                    letterSpacing = (-0.9).sp
                )
                // Drawn only when non-blank, so an unsplit title or one ending in a bullet takes a
                // single line.
                if (secondaryTitle.isNotBlank()) {
                    Text(
                        text = secondaryTitle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(
                            brush = neliLogoGradientBrush,
                            fontSize = titleFontSize,
                            fontWeight = FontWeight.Black,
                            lineHeight = titleLineHeight,
                            letterSpacing = (-0.8).sp
                        )
                    )
                }
            }

            // Limited to two lines with an ellipsis, and one point smaller on compact layouts.
            Text(
                text = slide.subtitle,
                color = Color(0xFFE4E4E7),
                fontSize = if (isCompactHero) 12.sp else 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.height(4.dp))

            val watchBtnShape = RoundedCornerShape(28.dp)
            // Both handlers are remembered per callback and channel, like onPrimaryClick.
            val previewClick = remember(onChannelClick, channel) { { onPreviewClick(onChannelClick, channel) } }
            val watchLiveClick = remember(onChannelClick, channel) { { onWatchLiveClick(onChannelClick, channel) } }
            // The TV focusable modifier receives previewClick, and the inner clickable receives
            // watchLiveClick. Because tvGeminiFocusable comes before clip in the chain, its 1.08
            // scale and 2 dp border are not cut by the clip. Both share the 28 dp rounded shape.
            Row(
                modifier = Modifier
                    .tvGeminiFocusable(
                        shape = watchBtnShape,
                        onClick = previewClick,
                        scale = 1.08f,
                        borderWidth = 2.dp
                    )
                    .clip(RoundedCornerShape(28.dp))
                    .background(neliLogoButtonBrush)
                    .clickable(onClick = watchLiveClick)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = Color(0xFFFFFFFF)
                )
                Text(
                    text = "Watch Live Now",
                    color = Color(0xFFFFFFFF),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
    }
}
