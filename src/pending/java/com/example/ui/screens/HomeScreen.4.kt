/*
 * Renders one grid row in which every card and every filler spacer takes an equal weighted share
 * of the row width.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.LiveChannel
import com.example.ui.components.ChannelCard
import kotlin.ranges.coerceAtLeast

// Lays out one row of the channel grid: a card per channel, with padding and spacing
// depending on the compact flag, and weighted spacers filling the remaining columns.
@Composable
private fun ChannelGridRowItem(
    channels: List<LiveChannel>,
    columns: Int,
    selectedIds: Set<String>,
    badges: Map<String, Int> = emptyMap(),
    compact: Boolean = false,
    onChannelClick: (LiveChannel) -> Unit,
    modifier: Modifier = Modifier
) {
    // Compact mode widens the side padding to 24dp but tightens the gaps to 16dp and the vertical
    // padding to 9dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 24.dp else 18.dp, vertical = if (compact) 9.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 16.dp else 18.dp),
        verticalAlignment = Alignment.Top
    ) {
        channels.forEach { channel ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // A card is marked focused when its id is in selectedIds, and it gets no shortcut
                // number when badges has no entry for its id.
                ChannelCard(
                    channel = channel,
                    isFocused = channel.id in selectedIds,
                    shortcutNumber = badges[channel.id],
                    compact = compact,
                    onClick = { onChannelClick(channel) }
                )
            }
        }
        // With 4 columns and 3 channels, one spacer is added so the cards stay as wide as in full
        // rows; more channels than columns adds no spacers.
        repeat((columns - channels.size).coerceAtLeast(0)) {
            Spacer(Modifier.weight(1f))
        }
    }
}
