/*
 * Shows a full-width hero slider of live TV slides that advances on its own timer.
 * LiveTvHeroBanner holds the pager state, a coroutine scope and the screen profile, and runs the
 * auto-advance loop. It passes all of these, with the BoxWithConstraints scope, to
 * liveTvHeroBannerContent to draw the slides.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.example.model.LiveChannel
import com.example.ui.theme.rememberNeliScreenProfile
import kotlinx.coroutines.delay

@Composable
private fun LiveTvHeroBanner(
    heroSlides: List<HomeHeroSlide>,
    heroHeight: Dp,
    showIndicators: Boolean,
    showBadge: Boolean,
    onChannelClick: (LiveChannel) -> Unit,
) {
    // The page count is read through a lambda, so the pager follows the current list size.
    val pagerState = rememberPagerState(pageCount = { heroSlides.size })
    val coroutineScope = rememberCoroutineScope()
    val profile = rememberNeliScreenProfile()

    // Moves to the next slide every 5.5 seconds unless the user is scrolling.
    LaunchedEffect(heroSlides.size) {
        // The effect is keyed on the slide count, so the loop restarts when it changes; with zero
        // or one slide there is nothing to advance to.
        if (heroSlides.size <= 1) return@LaunchedEffect
        while (true) {
            delay(5_500L)
            if (!pagerState.isScrollInProgress) {
                // The modulo wraps the last slide back to the first: with 4 slides, page 3 goes to
                // (3+1)%4 = 0.
                pagerState.animateScrollToPage((pagerState.currentPage + 1) % heroSlides.size)
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("azam_priority_hero_slider"),
    ) {
        liveTvHeroBannerContent(
            profile = profile,
            showBadge = showBadge,
            pagerState = pagerState,
            showIndicators = showIndicators,
            heroHeight = heroHeight,
            heroSlides = heroSlides,
            onChannelClick = onChannelClick,
            coroutineScope = coroutineScope,
            scope = this@BoxWithConstraints,
        )
    }
}
