/*
 * Adds one lazy-list row per movie in the given list to the surrounding LazyListScope. Each row
 * shows a 1-based rank badge, the title and a genre/year line, then download and play buttons. The
 * badge and the download icon read edgeColorA.value during composition, so the rows recompose when
 * that shared color state changes. Tapping the row and tapping play both call onOpenMovieNow,
 * while download goes through the list-based download callback.
 */
package com.example.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.MediaContent

// Numbered movie rows of the edge glow overlay: tap opens the movie, the buttons download or play it.
fun LazyListScope.neliAiEdgeGlowMovieItems(
    items: List<MediaContent>,
    edgeColorA: State<Color>,
    onOpenMovieNow: (MediaContent) -> Unit,
    onDownloadSelectedMovies: (List<MediaContent>) -> Unit
) {
    // The 0-based index is used only for the badge number. No key is supplied, so rows are
    // identified by their position, and an empty list adds no rows.
    itemsIndexed(items) { index, content ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1A1F30))
                .clickable { onOpenMovieNow(content) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The badge fill is the edge color at 20% alpha, so the circle and its digit change
            // together when the color state changes.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(edgeColorA.value.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // For example, the third movie has index 2 and shows "3".
                Text(
                    text = (index + 1).toString(),
                    color = edgeColorA.value,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            // weight(1f) gives this column whatever width is left after the 26dp badge and the two
            // 34dp buttons, so a long title is ellipsized instead of pushing the buttons off the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = content.title,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Fall back to the general genre and "HD" when the details are blank
                val genre = content.primaryGenre.ifBlank { content.genre }
                val year = content.releaseYear.ifBlank { "HD" }
                // With a blank primaryGenre, a genre of "Drama" and a blank releaseYear, this
                // reads "Drama • HD". It is capped at one line.
                Text(
                    text = "$genre \u2022 $year",
                    color = Color(0xFF94A3B8),
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }

            // Wrapping the single movie in a one-element list lets the same callback that handles
            // several selected movies also serve a single row.
            IconButton(
                onClick = { onDownloadSelectedMovies(listOf(content)) },
                modifier = Modifier.size(34.dp)
            ) {
                // Putting the title in the description lets accessibility services tell the
                // download buttons of different rows apart.
                Icon(
                    imageVector = Icons.Filled.Download,
                    contentDescription = "Download ${content.title}",
                    tint = edgeColorA.value
                )
            }

            IconButton(
                onClick = { onOpenMovieNow(content) },
                modifier = Modifier.size(34.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "Play ${content.title}",
                    tint = Color.White
                )
            }
        }
    }
}
