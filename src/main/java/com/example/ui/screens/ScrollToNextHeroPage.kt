/*
 * Animates the hero pager forward one slide: with 5 slides, page 4 goes to (4+1)%5 = 0. An empty
 * heroSlides makes the modulo divide by zero.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextHeroPage(
    pagerState: PagerState,
    heroSlides: List<HomeHeroSlide>
) {
    val pageCount = heroSlides.size
    val currentPage = pagerState.currentPage
    // Wraps around to the first slide when on the last one.
    val targetPage = (currentPage + 1) % pageCount
    pagerState.animateScrollToPage(targetPage)
}
