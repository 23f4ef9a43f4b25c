/*
 * Provides fixed composable lambdas for a search screen: three ad items and a clear-search icon.
 * The ad items take a LazyItemScope receiver, so they can be passed straight to lazy-list item
 * calls. Each one hands its own fixed key string and a full-width modifier to the ad composable.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoMrecAd
import com.example.ui.theme.NeliTextSecondary

/**
 * MREC format for the idle state, unlike the two banner items below.
 */
internal val searchIdleMrecItem: @Composable LazyItemScope.() -> Unit = {
    StartIoMrecAd("search_idle_mrec", Modifier.fillMaxWidth())
}

/**
 * Plain composable slot with no list scope. The 18 dp size keeps the icon small.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear search", modifier = Modifier.size(18.dp), tint = NeliTextSecondary)
}

/**
 * Same shape as the MREC item, but with the banner composable and its own key.
 */
internal val searchIdleBottomBannerItem: @Composable LazyItemScope.() -> Unit = {
    StartIoBannerAd("search_idle_bottom_banner", Modifier.fillMaxWidth())
}

/**
 * The only ad item here for the active-results state.
 */
internal val searchActiveResultsBannerItem: @Composable LazyItemScope.() -> Unit = {
    StartIoBannerAd("search_active_results_banner", Modifier.fillMaxWidth())
}
