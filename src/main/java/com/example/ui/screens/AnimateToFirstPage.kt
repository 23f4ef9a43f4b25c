/*
 * Animates the pager back to page zero, the first page.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
