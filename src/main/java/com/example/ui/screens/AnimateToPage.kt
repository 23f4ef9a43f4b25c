/*
 * Starts a suspending, animated pager scroll to the given page index.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToPage(pagerState: PagerState, nextIndex: Int) {
    pagerState.animateScrollToPage(nextIndex)
}
