/*
 * Draws one episode row for a lazy-list index, and a tap toggles that episode's id in the
 * caller-owned selectedEpIds state. Whether the id is in selectedEpIds or in downloadedIds decides
 * the row background, the trailing icon and the icon tint, and downloaded status takes precedence
 * over selection. Downloaded rows can still be toggled. Because the selection lives in shared
 * MutableState, assigning a new set recomposes every row that reads it.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.EpisodeItem
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliNeonCyan
import com.example.ui.theme.NeliTextSecondary

class EpisodeItemRow(
    private val items: List<EpisodeItem>,
    private val downloadedIds: Set<String>,
    private val selectedEpIds: MutableState<Set<String>>
): @Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val ep = items[index]
        // Reading .value during composition subscribes this row to the state, so it recomposes
        // whenever the set is replaced.
        val isSelected = selectedEpIds.value.contains(ep.id)
        val isDownloaded = downloadedIds.contains(ep.id)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) NeliMagenta.copy(alpha = 0.16f) else Color(0xFF1A1A22))
                // A new set is assigned rather than the old one changed in place, because
                // MutableState only notices a new value.
                .clickable(onClick = remember(isSelected, ep, selectedEpIds) { SeriesEpisodeToggle(isSelected, ep, selectedEpIds) })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A name that is empty or only whitespace falls back to the number, so a name of "  "
            // with episodeNumber 3 becomes "Episode 3".
            val epTitle = ep.title.ifBlank { "Episode ${ep.episodeNumber}" }
            // The number is zero-padded to two digits, so 3 shows as "Ep 03 • Episode 3" while 12
            // stays "12". weight(1f) gives the text only the width the icon leaves, so a long
            // title is cut off with an ellipsis and the icon is never pushed off the row.
            Text(
                text = "Ep ${ep.episodeNumber.toString().padStart(2, '0')} • $epTitle",
                modifier = Modifier
                    .weight(1f),
                color = Color.White,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Icon(
                imageVector = when {
                    // Downloaded is checked before selected, so a downloaded episode that is also
                    // selected still shows CheckCircle. The tint below uses the same order.
                    isDownloaded -> Icons.Default.CheckCircle
                    isSelected -> Icons.Default.Check
                    else -> Icons.Default.Download
                },
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = when {
                    isDownloaded -> NeliNeonCyan
                    isSelected -> NeliMagenta
                    else -> NeliTextSecondary
                }
            )
        }
    }
}
