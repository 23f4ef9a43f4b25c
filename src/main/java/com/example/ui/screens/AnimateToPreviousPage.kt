/*
 * Animates the pager one page before its current page.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
