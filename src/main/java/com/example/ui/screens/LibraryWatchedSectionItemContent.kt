/*
 * Renders one continue-watching entry as a rounded card with a tinted live-TV badge, the entry's
 * title and last-line label, and a delete button. It looks the entry up by position in a fixed
 * list, so the caller must pass an index inside that list. A tap anywhere on the card passes the
 * entry to onResume, and the delete button passes the same entry to onRemove.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.ContinueWatchingEntry
import com.example.ui.theme.NeliBorder
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliSurface
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

/**
 * Holds the list and both callbacks so that invoke can build any row from its position alone.
 */
internal class LibraryWatchedSectionItemContent(
    private val items: List<ContinueWatchingEntry>,
    private val onResume: (ContinueWatchingEntry) -> Unit,
    private val onRemove: (ContinueWatchingEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {

        // Throws if index is outside items, for example index 3 in a three-entry list.
        val row = items[index]
        // Modifier order matters here. Clip comes before background and clickable, so the fill and
        // the touch ripple follow the 16dp corners. Padding comes last, so the 12dp inset stays
        // inside the clickable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(NeliSurface)
                .border(1.dp, NeliBorder, RoundedCornerShape(16.dp))
                .clickable { onResume(row) }
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 44dp square badge: the magenta fill at 16% alpha sits behind a fully opaque
            // magenta icon.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NeliMagenta.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.LiveTv,
                    contentDescription = "Live channel",
                    tint = NeliMagenta,
                    modifier = Modifier.size(22.dp)
                )
            }

            // Weight 1 gives the text column all the width left after the badge and the button, so
            // a long title is ellipsized instead of pushing the delete button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = row.title,
                    color = NeliTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // An empty or whitespace-only label falls back to a fixed caption, so the second
                // line is never blank.
                Text(
                    text = row.lastLineLabel.ifBlank { "Live TV • Watched recently" },
                    color = NeliTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The button handles its own tap, so removing an entry does not also fire the card's
            // resume click.
            IconButton(onClick = { onRemove(row) }) {
                Icon(
                    Icons.Default.DeleteOutline,
                    contentDescription = "Remove from continue watching",
                    tint = NeliTextSecondary,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
