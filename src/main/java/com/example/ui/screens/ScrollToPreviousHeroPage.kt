/*
 * Animates the hero pager back one slide: with 5 slides, page 0 goes to (0-1+5)%5 = 4. An empty
 * heroSlides makes the modulo divide by zero.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousHeroPage(
    pagerState: PagerState,
    heroSlides: List<HomeHeroSlide>
) {
    val pageCount = heroSlides.size
    val currentPage = pagerState.currentPage
    // Wraps around to the last slide when on the first one.
    val targetPage = (currentPage - 1 + pageCount) % pageCount
    pagerState.animateScrollToPage(targetPage)
}
