/*
 * Keeps the home screen's skeleton rows and ad slots as lambdas with a LazyItemScope receiver, so
 * each can be handed to a lazy list as item content. They are created once with the object and
 * take only constant arguments, so every use renders the same thing.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoMrecAd
import com.example.ads.StartIoNativeCardAd

internal object ComposableSingletonsNeliplayMovieHomeScreen {
    val movieRankingsSkeleton: @Composable (LazyItemScope.() -> Unit) = { HomePosterSkeletonRow("Movie Rankings") }
    val seriesRankingsSkeleton: @Composable (LazyItemScope.() -> Unit) = {
        HomePosterSkeletonRow("Series Rankings")
    }
    /**
     * All three ad lambdas apply the same 14 dp horizontal padding and differ only in the ad
     * composable and its placement id string.
     */
    val moviesMrecAd: @Composable (LazyItemScope.() -> Unit) = {
        StartIoMrecAd(
            placementKey = "home_after_movies_mrec",
            modifier = Modifier.padding(
                horizontal = 14.dp
            )
        )
    }
    /**
     * The second argument is passed by position as 0, while the arguments around it are named.
     */
    val seriesNativeAd: @Composable (LazyItemScope.() -> Unit) = {
        StartIoNativeCardAd(
            placementKey = "home_after_series_native",
            0,
            modifier = Modifier.padding(
                horizontal = 14.dp
            )
        )
    }
    val midCategoryBannerAd: @Composable (LazyItemScope.() -> Unit) = {
        StartIoBannerAd(
            placementKey = "home_mid_category_banner",
            modifier = Modifier.padding(
                horizontal = 14.dp
            )
        )
    }
}
