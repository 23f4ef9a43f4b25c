/*
 * Animates a pager to a target page, suspending until the scroll animation ends.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

/** Scrolls the hero pager to [page]. */
suspend fun scrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
