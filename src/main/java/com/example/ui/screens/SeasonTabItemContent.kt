/*
 * Draws one season tab for a lazy list and serves as that list's item content, called with the
 * item scope and an index. The index picks a season number from items. The tab is highlighted when
 * that number equals the shared selectedSeasonTab state, and its label counts the matching
 * episodes in seriesEpisodes. A click writes the season number into that shared state. Every tab
 * reading it then recomposes, so exactly one tab shows as selected.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.EpisodeItem
import com.example.ui.theme.NeliBorder
import com.example.ui.theme.NeliLogoGradientBrush
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliSurfaceVariant
import com.example.ui.theme.NeliTextSecondary

internal class SeasonTabItemContent(
    private val items: List<Int>,
    private val seriesEpisodes: List<EpisodeItem>,
    private val selectedSeasonTab: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        with(itemScope) {
            // The index must be within items, and the entries are season numbers, not positions:
            // with items [1, 3], index 1 gives season 3.
            val seasonNumber = items[index]
            // Reading intValue during composition makes this tab recompose whenever another tab
            // changes the selection.
            val selected = seasonNumber == selectedSeasonTab.intValue
            // This scans the whole episode list on every recomposition. For episodes in seasons 1,
            // 1 and 2, season 1 reads "Season 1 (2)", and a season with no episodes reads (0).
            val episodeCount = seriesEpisodes.count { it.seasonNumber == seasonNumber }
            // Clipping comes before the background, so the fill follows the 14dp rounded shape.
            val modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (selected) {
                        NeliMagenta.copy(alpha = 0.22f)
                    } else {
                        NeliSurfaceVariant
                    },
                )
                .border(
                    width = if (selected) 1.4.dp else 1.dp,
                    brush = if (selected) {
                        NeliLogoGradientBrush
                    } else {
                        // A two-stop gradient of one colour draws a flat border, which lets both
                        // branches pass a Brush to the same border call.
                        Brush.horizontalGradient(
                            colors = listOf(NeliBorder, NeliBorder),
                        )
                    },
                    shape = RoundedCornerShape(14.dp),
                )
            // Clickable is applied before padding, so the padded area also takes taps.
            Box(
                modifier = modifier
                    // Selecting a tab switches the visible season.
                    .clickable(onClick = remember(seasonNumber, selectedSeasonTab) { SelectSeasonTab(seasonNumber, selectedSeasonTab) })
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag("season_tab_btn_$seasonNumber"),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = "Season $seasonNumber ($episodeCount)",
                    color = if (selected) Color.White else NeliTextSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                )
            }
        }
    }
}
