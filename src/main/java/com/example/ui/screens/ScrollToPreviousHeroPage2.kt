/*
 * Animates the hero pager back one slide: with 3 slides, page 0 goes to (0-1+3)%3 = 2. Empty
 * heroSlides makes the modulo divide by zero and throw.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousHeroPage2(
    pagerState: PagerState,
    heroSlides: List<HomeHeroSlide>
) {
    val pageCount = heroSlides.size
    val currentPage = pagerState.currentPage
    // Wraps around to the last slide when on the first one.
    val targetPage = (currentPage - 1 + pageCount) % pageCount
    pagerState.animateScrollToPage(targetPage)
}
