/*
 * Renders one resume card for a lazy list: a fixed-width column holding a poster area and a
 * one-line title. The class holds the entry list, the resume callback and a Context. The lazy list
 * calls the invoke operator once per index, and it builds the card from the entry at that index.
 * Tapping anywhere on the card passes that entry to the callback. Inside the poster box, children
 * are drawn in order, so the image sits under the play badge and the progress bar.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.data.ContinueWatchingEntry
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary

internal class ContinueWatchingItem(
    private val items: List<ContinueWatchingEntry>,
    private val onResumeContinueWatching: (ContinueWatchingEntry) -> Unit,
    private val context: Context
) {
    /**
     * As an extension on LazyItemScope, it can only be called from inside a lazy list item. The
     * index must be within the bounds of items, or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The click lambda captures this entry, so a tap resumes the entry this card was built
        // for.
        val entry = items[index]
        Column(
            modifier = Modifier
                .width(126.dp)
                .clickable(
                    onClick = remember(onResumeContinueWatching, entry) { ResumeContinueWatchingAction(onResumeContinueWatching, entry) },
                ),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // At 126dp wide with a 1.60 ratio, the box is about 78.75dp tall. The dark background
            // shows while the image loads or if it fails.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.60f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF1E1E26)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The request is rebuilt on every recomposition. Disk caching lets a poster seen
                // before load again without a network fetch.
                val imageRequest = ImageRequest.Builder(context)
                    .data(entry.posterUrl)
                    .crossfade(true)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
                // Crop fills the whole box and trims whatever overflows. The title doubles as the
                // accessibility description.
                AsyncImage(
                    model = imageRequest,
                    contentDescription = entry.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Small play affordance
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Resume",
                        modifier = Modifier.size(16.dp),
                        tint = Color.White,
                    )
                }

                // The progress is given as a lambda, so its value is read when the bar draws.
                // Drawn last and aligned to the bottom, it overlays the poster's lower edge.
                LinearProgressIndicator(
                    progress = ContinueWatchingProgress(entry),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(2.5.dp),
                    color = NeliMagenta,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }
            // Limited to one ellipsized line so every card keeps the same height.
            Text(
                text = entry.title,
                color = NeliTextPrimary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
