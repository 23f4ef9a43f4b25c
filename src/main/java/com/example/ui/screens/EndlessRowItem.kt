/*
 * Draws one row of the endless home grid, where each entry of items is one row's list of media.
 * The cards split the row width equally, spacers fill any empty slots, and on non-TV devices some
 * rows get an ad below them. The selected tab is read only to build the ad placement ids.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoMrecAd
import com.example.ads.StartIoNativeCardAd
import com.example.model.MediaContent

class EndlessRowItem(
    private val items: List<Any>,
    private val isTvDevice: Boolean,
    private val endlessColumns: Int,
    private val onMediaSelected: (MediaContent) -> Unit,
    private val selectedTopTab: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        @Suppress("UNCHECKED_CAST")
        val row = items[index] as List<MediaContent>

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { item ->
                    val selectMedia = remember(onMediaSelected, item) {
                        MediaSelectClick(onMediaSelected, item)
                    }
                    SearchMediaCard(
                        media = item,
                        onClick = selectMedia,
                        modifier = Modifier.weight(1f)
                    )
                }
                // With 3 columns and 2 items, one spacer fills the third slot so the cards keep
                // their width; repeat runs zero times for a full or overfull row.
                repeat(endlessColumns - row.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }

            // Off TV, every third row is followed by an ad, cycling banner, MREC and native card.
            if (!isTvDevice && (index + 1) % 3 == 0) {
                // Index 2 gives (3/3)%3 = 1, a banner; index 5 gives 2, an MREC; index 8 gives 0,
                // a native card; then the cycle repeats.
                when (((index + 1) / 3) % 3) {
                    1 -> StartIoBannerAd(
                        placementKey = "home_endless_banner_${selectedTopTab.value}_$index",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                    2 -> StartIoMrecAd(
                        placementKey = "home_endless_mrec_${selectedTopTab.value}_$index",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                    else -> StartIoNativeCardAd(
                        placementKey = "home_endless_native_${selectedTopTab.value}_$index",
                        adIndex = index / 3,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                }
            }
        }
    }
}
