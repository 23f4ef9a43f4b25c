/*
 * Animates the given pager to page index, returning nothing whether or not the scroll completes.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollHeroToPage(
    pagerState: PagerState,
    index: Int
) {
    // Any failure while scrolling is swallowed.
    runCatching { pagerState.animateScrollToPage(index) }
}
