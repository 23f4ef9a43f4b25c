/*
 * Renders one row of a lazily listed channel grid and, on non-TV devices, follows some rows with
 * an ad. Rows arrive already split into lists of channels. The row index picks the grid row and
 * decides whether an ad follows it. Lock state, TV channel numbers and the selection callback go
 * straight through to the grid row.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoMrecAd
import com.example.ads.StartIoNativeCardAd
import com.example.model.LiveChannel

/**
 * Captures the row list and display settings, so the row body below needs only an index.
 */
internal class ChannelRowItemContent(
    private val items: List<List<LiveChannel>>,
    private val columnsPerRow: Int,
    private val lockedChannelIdLookup: Set<String>,
    private val tvChannelNumberById: Map<String, Int>,
    private val isTvDevice: Boolean,
    private val onChannelSelected: (LiveChannel) -> Unit
) {
    @Composable
    @Suppress("FunctionName")
    fun LazyItemScope._rowItem(index: Int) {

        val rowChannels = items[index]

        Column(
            modifier = Modifier.fillMaxWidth()
        ) {

            // The test tag carries the row index, so row 4 is tagged
            // all_channels_vertical_block_4.
            ChannelGridRowItem(
                channels = rowChannels,
                columns = columnsPerRow,
                selectedIds = lockedChannelIdLookup,
                badges = tvChannelNumberById,
                compact = isTvDevice,
                onChannelClick = onChannelSelected,
                modifier = Modifier.testTag(
                    "all_channels_vertical_block_$index"
                )
            )

            // TV devices get grid rows only, with no ads between them.
            if (!isTvDevice) {

                val rowNumber = index + 1

                // After every third row an ad is shown, rotating between banner, MREC and native card.
                if (rowNumber % 3 == 0) {

                    // Cycles through 1, 2 and 0 across ad slots: row 3 gives 1 (banner), row 6
                    // gives 2 (MREC), row 9 gives 0 (native), and row 12 gives 1 again.
                    val adGroup = (rowNumber / 3) % 3

                    when (adGroup) {

                        // Placement ids embed the zero-based row index, so the third row's banner
                        // is live_tv_row_banner_2.
                        1 -> StartIoBannerAd(
                            placementKey = "live_tv_row_banner_$index",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = 0.dp,
                                    vertical = 8.dp
                                )
                        )

                        // The native card in the else branch, on rows 9, 18 and so on, gets
                        // adIndex index / 3, so index 8 gives 2 and index 17 gives 5.
                        2 -> StartIoMrecAd(
                            placementKey = "live_tv_row_mrec_$index",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = 0.dp,
                                    vertical = 8.dp
                                )
                        )

                        else -> StartIoNativeCardAd(
                            placementKey = "live_tv_row_native_$index",
                            adIndex = index / 3,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = 0.dp,
                                    vertical = 8.dp
                                )
                        )
                    }
                }
            }
        }
    }
}
