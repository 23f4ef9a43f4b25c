/*
 * Provides the search screen's fixed slot content (placeholder text, a clear icon and four ad
 * slots) as private top-level composable lambdas. Each is created once when the file loads, so
 * callers pass the same instance on every recomposition. Receiver types fix where each fits: grid
 * items for the active banner and results native ad, list items for the MREC and default native
 * ad.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoMrecAd
import com.example.ads.StartIoNativeCardAd
import com.example.ui.theme.NeliTextSecondary

/**
 * Alpha is set to 0.7 on the secondary colour, so the hint reads fainter than typed text.
 */
private val searchPlaceholder: @Composable () -> Unit = { Text("Search movies, live TV, series, DJ Swahili...", color = NeliTextSecondary.copy(alpha = 0.7f), fontSize = 14.sp) }

private val searchClearIcon: @Composable () -> Unit = { Icon(Icons.Default.Clear, contentDescription = "Clear search", tint = NeliTextSecondary) }

/**
 * The first argument to each StartIo ad is its placement key, and each ad fills the item width.
 */
private val searchActiveBannerAd: @Composable LazyGridItemScope.() -> Unit = { StartIoBannerAd("search_active_banner", Modifier.fillMaxWidth().padding(vertical = 4.dp)) }

private val searchResultsNativeAd: @Composable LazyGridItemScope.() -> Unit = { StartIoNativeCardAd("search_results", modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) }

private val searchResultsMrecAd: @Composable LazyItemScope.() -> Unit = { StartIoMrecAd("search_results_mrec", Modifier.fillMaxWidth().padding(vertical = 4.dp)) }

/**
 * Unlike the other ads, this one pads 16 dp horizontally rather than 4 dp vertically.
 */
private val searchDefaultNativeAd: @Composable LazyItemScope.() -> Unit = { StartIoNativeCardAd("search_default", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) }
