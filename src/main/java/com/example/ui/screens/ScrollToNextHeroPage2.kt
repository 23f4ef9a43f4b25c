/*
 * Animates the hero pager forward one slide: with 3 slides, page 2 goes to (2+1)%3 = 0. Empty
 * heroSlides makes the modulo divide by zero.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextHeroPage2(
    pagerState: PagerState,
    heroSlides: List<HomeHeroSlide>
) {
    val pageCount = heroSlides.size
    val currentPage = pagerState.currentPage
    // Wraps around to the first slide when on the last one.
    val targetPage = (currentPage + 1) % pageCount
    pagerState.animateScrollToPage(targetPage)
}
