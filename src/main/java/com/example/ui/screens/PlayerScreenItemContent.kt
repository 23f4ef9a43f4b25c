/*
 * Draws one tappable row in a lazy list for the media item at a given index, showing a thumbnail,
 * a title and a metadata line. The invoke operator looks the item up in the captured list. Tapping
 * the row switches the player controller to that item (MediaChannelSwitchAction). The thumbnail
 * URL comes from the repository's resolver, which is given the item's backdrop, poster and stream
 * URLs, and Coil loads it with the captured context.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.example.data.MediaContentRepository
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.ui.theme.NeliBorder
import com.example.ui.theme.NeliNeonCyan
import com.example.ui.theme.NeliSurface
import com.example.ui.theme.NeliSurfaceVariant
import com.example.ui.theme.NeliTextPrimary

/**
 * Holds the list, controller and context once, so each row call needs only an index.
 */
internal class PlayerScreenItemContent(
    private val items: List<MediaContent>,
    private val playerController: LivePlayerController,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size; any other value throws
        // IndexOutOfBoundsException before anything is drawn.
        val item = items[index]
        // Clip comes before background and border so both follow the 14dp rounded shape, and
        // clickable sits before padding so the padded area also reacts to taps; the test tag
        // carries the item id so each row can be found on its own.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(NeliSurface)
                .border(1.dp, NeliBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = MediaChannelSwitchAction(playerController, item))
                .padding(10.dp)
                .testTag("portrait_yt_movie_item_${item.id}"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank backdrop falls back to the poster as the preferred URL, and the poster is
            // also passed as the fallback; at 116dp wide and 16:9 the image box is about 65dp
            // tall, and Crop fills it.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(context)
                    .data(
                        MediaContentRepository.resolveGuaranteedMediaImageUrl(
                            preferredUrl = item.backdropUrl.ifBlank { item.posterUrl },
                            fallbackUrl = item.posterUrl,
                            rawUrl = item.streamUrl
                        )
                    )
                    .crossfade(true)
                    .build(),
                contentDescription = item.title,
                modifier = Modifier
                    .width(116.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(NeliSurfaceVariant),
                contentScale = ContentScale.Crop
            )
            // Weight 1f gives the text all the width left after the image and the 12dp gap; for
            // genre "Drama" with a blank year and a blank duration, the second line reads "Drama •
            // HD".
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.title,
                    color = NeliTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Genre, year and duration; duration falls back to "HD"
                Text(
                    text = listOfNotNull(
                        item.genre.takeIf { it.isNotBlank() },
                        item.releaseYear.takeIf { it.isNotBlank() },
                        item.duration.takeIf { it.isNotBlank() } ?: "HD"
                    ).joinToString(" • "),
                    color = NeliNeonCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
