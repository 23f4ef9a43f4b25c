/*
 * Animates the pager one page past its current page.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
