/*
 * What the Live TV tab (LiveTvHomeTab) draws besides its own list: the page padding, the hero
 * slider of channel slides and the TV layout (the TV hero slider, then a focusable channel grid
 * with each channel's number and lock).
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.LiveChannel
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.tv.tvGeminiFocusable
import kotlinx.coroutines.delay

val NeliHorizontalPadding: Dp = 16.dp

/** The type of a slide that opens its channel. */
const val HOME_HERO_SLIDE_LIVE = "live"

/** Channel slides paged sideways, moving on every 5 s; a tap hands the slide to the caller. */
@Composable
fun HeroHomeSlider(slides: List<HomeHeroSlide>, onSlideClick: (HomeHeroSlide) -> Unit) {
    if (slides.isEmpty()) return
    val pagerState = rememberPagerState { slides.size }
    LaunchedEffect(slides.size) {
        while (slides.size > 1) {
            delay(5_000)
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % slides.size)
        }
    }
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).testTag("home_hero_slider")
    ) { page ->
        val slide = slides[page]
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = NeliHorizontalPadding)
                .clip(RoundedCornerShape(14.dp)).background(Color.Black).clickable { onSlideClick(slide) }
        ) {
            AsyncImage(model = slide.artworkUrl, contentDescription = slide.displayTitle, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))))
            Text(
                slide.displayTitle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.align(Alignment.BottomStart).padding(14.dp)
            )
        }
    }
}

@Composable
fun TvLiveTvHome(
    showHero: Boolean,
    heroSlides: List<HomeHeroSlide>,
    displayedChannels: List<LiveChannel>,
    stableChannelRank: Map<String, Int>,
    lockedIds: Set<String>,
    onChannelClick: (LiveChannel) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.fillMaxSize().testTag("tv_live_grid"),
        contentPadding = PaddingValues(NeliHorizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (showHero && heroSlides.isNotEmpty()) {
            item(key = "tv_hero", span = { GridItemSpan(maxLineSpan) }) {
                SmartTvLiveHeroSlider(heroSlides, stableChannelRank, onChannelClick)
            }
        }
        items(displayedChannels.size, key = { "tv_channel_${displayedChannels[it].id}" }) { index ->
            val channel = displayedChannels[index]
            Box(
                modifier = Modifier.aspectRatio(16f / 10f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF1C1C23))
                    .tvGeminiFocusable(shape = RoundedCornerShape(12.dp), onClick = { onChannelClick(channel) })
                    .clickable { onChannelClick(channel) }
            ) {
                AsyncImage(model = channel.thumbnailUrl, contentDescription = channel.name, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize().padding(10.dp))
                stableChannelRank[channel.id]?.let {
                    Text(it.toString(), color = NeliTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(6.dp))
                }
                if (channel.id in lockedIds) {
                    Icon(Icons.Default.Lock, contentDescription = "Locked", tint = Color(0xFFF5C518), modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
                }
            }
        }
    }
}
