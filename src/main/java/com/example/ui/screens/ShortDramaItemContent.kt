/*
 * Draws one tappable cell in an episode-picker grid, taking its item from the list by index.
 * Selection lives in the caller-owned MutableState set of ids, and tapping writes back a new set
 * with this id added or removed, so every cell reading that state recomposes. Downloaded status
 * comes from a separate read-only id set and only affects styling. Selected styling always
 * outranks downloaded styling, in the background, the border and the corner badge.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.EpisodeItem
import com.example.ui.theme.NeliMagenta
import com.example.ui.tv.tvGeminiFocusable

import java.util.Locale

@Composable
internal fun LazyGridItemScope.ShortDramaEpisodeSelectCell(
    index: Int,
    items: List<EpisodeItem>,
    downloadedIds: Set<String>,
    hasMultipleSeasons: Boolean,
    selectedIds: MutableState<Set<String>>
) {
    // The index must lie within items, or the list lookup throws.
    val item = items[index]
    val isSelected = selectedIds.value.contains(item.id)
    // Downloaded ids may be stored either bare or with an "ep_" prefix
    val isDownloaded = downloadedIds.contains(item.id) || downloadedIds.contains("ep_" + item.id)
    // With multiple seasons, season 2 episode 7 gives "S2·7", otherwise the label is "07".
    // Locale.US keeps the zero-padded digits Western Arabic on any device locale.
    val label = if (hasMultipleSeasons) "S${item.seasonNumber}·${item.episodeNumber}" else String.format(Locale.US, "%02d", item.episodeNumber)
    // Selected is checked before downloaded, so a cell that is both shows the selected look.
    val bgColor = when {
        isSelected -> NeliMagenta.copy(alpha = 0.28f)
        isDownloaded -> Color(0xFF064E3B).copy(alpha = 0.45f)
        else -> Color.White.copy(alpha = 0.08f)
    }
    val borderColor = when {
        isSelected -> NeliMagenta
        isDownloaded -> Color(0xFF10B981).copy(alpha = 0.65f)
        else -> Color.White.copy(alpha = 0.14f)
    }
    // The TV focus handler and the pointer click toggle in the same way, using isSelected as read
    // at composition: a selected id is removed, otherwise it is added, and a fresh set is assigned
    // each time. The test tag encodes season and episode, so season 1 episode 3 gives
    // short_drama_ep_box_1_3.
    Box(
        modifier = Modifier
            .height(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(10.dp)
            )
            .tvGeminiFocusable(shape = RoundedCornerShape(10.dp), onClick = {
                selectedIds.value = if (isSelected) selectedIds.value - item.id else selectedIds.value + item.id
            })
            .clickable(onClick = {
                selectedIds.value = if (isSelected) selectedIds.value - item.id else selectedIds.value + item.id
            })
            .testTag("short_drama_ep_box_${item.seasonNumber}_${item.episodeNumber}"),
        contentAlignment = Alignment.Center
    ) {
        // The font is smaller when the label carries a season prefix, because that label is
        // longer.
        Text(
            text = label,
            color = Color.White,
            fontSize = if (hasMultipleSeasons) 11.sp else 13.sp,
            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.SemiBold,
            maxLines = 1
        )
        // The check badge appears for either state, and its fill follows the same selected-first
        // precedence.
        if (isSelected || isDownloaded) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) NeliMagenta else Color(0xFF10B981)),
                contentAlignment = Alignment.Center
            ) {
                // The content description also prefers "Selected" when the episode is both
                // selected and downloaded.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = if (isSelected) "Selected" else "Downloaded",
                    modifier = Modifier.size(10.dp),
                    tint = Color.White
                )
            }
        }
    }
}
