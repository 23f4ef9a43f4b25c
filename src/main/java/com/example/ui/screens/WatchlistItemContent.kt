/*
 * Adds one fixed-width card per watchlist entity to a lazy list, showing its poster with a heart
 * badge, its title and a genre or type label. The caller supplies the list and a click callback.
 * Each card passes its own entity to that callback. No state is kept between cards, so every card
 * depends only on its entity.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.local.WatchlistItemEntity
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliSurfaceVariant
import com.example.ui.theme.neliTextPrimary

/**
 * As a LazyListScope extension, this must be called inside a lazy list's content block. It adds
 * list items rather than a single composable, and an empty list adds none.
 */
fun LazyListScope.WatchlistItemContent(
    watchlist: List<WatchlistItemEntity>,
    onPlayWatchlistItem: (WatchlistItemEntity) -> Unit,
) {
    // No key is given, so items are tracked by position. Modifier order matters here: clip comes
    // before background so the fill is rounded, and clickable comes before padding so the padded
    // edge is also tappable. The test tag uses entity.id, so duplicate ids would give duplicate
    // tags.
    items(watchlist) { entity ->
        Column(
            modifier = Modifier
                .width(116.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(neliSurfaceVariant)
                .border(1.dp, Color(0x33A855F7), RoundedCornerShape(14.dp))
                .clickable { onPlayWatchlistItem(entity) }
                .padding(8.dp)
                .testTag("account_watchlist_card_${entity.id}"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The poster area has a fixed height, and its dark fill shows while the image loads or
            // if it fails to load.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF151B36)),
            ) {
                // Crop scales the image to fill the box and trims the overflow. The title doubles
                // as the image's accessibility description.
                AsyncImage(
                    model = entity.posterUrl,
                    contentDescription = entity.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Declared after the image so it draws on top. A null description marks it as
                // decorative for accessibility.
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(15.dp),
                    tint = neliMagenta,
                )
            }
            // A single line with an ellipsis keeps card heights equal when titles are long.
            Text(
                text = entity.title,
                color = neliTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Fall back to the upper-cased item type when no genre is set
            Text(
                text = entity.genre.ifBlank { entity.type.uppercase() },
                color = neliGenreCyan,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
