/*
 * Renders one row of a recommendations list as a lazy-list item-content function. items holds the
 * media already split into rows, and invoke draws the row at the given index as equally weighted
 * poster cells with titles. Short rows are padded with spacers so their cells line up with full
 * rows. Each cell gets its image URL from MediaContentRepository, loads it with Coil using
 * detailContext, and reports taps through onSelectRecommendedMedia.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.data.MediaContentRepository
import com.example.model.MediaContent
import com.example.ui.theme.NeliTextPrimary

/**
 * Implements the LazyItemScope content function type, so an instance can be passed where a lazy
 * list expects item content by index. gridColumns is the cell count each row is widened to.
 */
internal class RecommendedItemContent(
    private val items: List<List<MediaContent>>,
    private val gridColumns: Int,
    private val onSelectRecommendedMedia: (MediaContent) -> Unit,
    private val detailContext: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws for an index outside items, so the caller's item count must not
        // exceed items.size.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every cell gets weight 1. With gridColumns 3, the 14.dp side padding and two 8.dp
            // gaps, each cell is (row width - 28.dp - 16.dp) / 3 wide.
            item.forEach { media ->
                val imageUrl = MediaContentRepository.resolveGuaranteedMediaImageUrl(
                    media.posterUrl,
                    media.backdropUrl,
                    media.streamUrl
                )
                // remember, keyed on the callback and the media, keeps the same click lambda
                // across recompositions and builds a new one when either of them changes.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            onClick = remember(onSelectRecommendedMedia, media) {
                                RecommendedMediaSelectAction(onSelectRecommendedMedia, media)
                            }
                        ),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The 2:3 box sets the poster height from the cell width, so rows keep their
                    // height while images load. The dark background shows until the image draws.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(Color(0xFF15151C)),
                    ) {
                        // Crop fills the 2:3 frame and cuts off the parts of an image that do not
                        // fit, and crossfade fades the image in once it loads.
                        AsyncImage(
                            model = ImageRequest.Builder(detailContext)
                                .data(imageUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = media.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }

                    // Titles are cut to one line with an ellipsis, so every cell in a row has the
                    // same text height.
                    Text(
                        text = media.title,
                        color = NeliTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Fill a short last row with empty slots so items keep the grid width.
            val emptySlots = gridColumns - item.size
            // When a row already has gridColumns or more items, the count is zero or negative and
            // repeat draws nothing. For example, gridColumns 3 with a last row of 1 adds 2
            // spacers.
            repeat(emptySlots) {
                androidx.compose.foundation.layout.Spacer(
                    modifier = Modifier
                        .weight(1f)
                )
            }
        }
    }
}
