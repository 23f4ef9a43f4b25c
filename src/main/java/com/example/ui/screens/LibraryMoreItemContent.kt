/*
 * Renders one row of a lazy list of user ratings: it picks the rating by index, looks up the
 * matching catalog media, and draws a movie icon and title on the left with five stars on the
 * right. The catalog lookup is remembered per media id and catalog, so it reruns only when either
 * of them changes. Tapping the row passes the matched media to the details callback, and rows
 * whose media is absent from the catalog are not clickable.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.UserMediaRating
import com.example.model.MediaContent
import com.example.ui.theme.neliBorder
import com.example.ui.theme.neliGold
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliSurface
import com.example.ui.theme.neliTextPrimary

internal class LibraryMoreItemContent(
    private val items: List<UserMediaRating>,
    private val mediaCatalog: List<MediaContent>,
    private val onOpenMediaDetails: (MediaContent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws when the index falls outside the items list, so the caller's item count
        // must match this list.
        val rating = items[index]
        // Catalog entry for the rated media, if it is still known; the row is only clickable when found.
        val matchedMedia = remember(rating.mediaId, mediaCatalog) {
            mediaCatalog.firstOrNull { it.id == rating.mediaId }
        }
        // Clip comes before background and border so both follow the rounded shape, and clickable
        // comes before padding so the padded area also takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(neliSurface)
                .border(1.dp, neliBorder, RoundedCornerShape(14.dp))
                .clickable(
                    enabled = matchedMedia != null,
                    onClick = MatchedMediaClickAction(matchedMedia, onOpenMediaDetails)
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the title take whatever width the stars leave, so a long title is
            // cut with an ellipsis instead of pushing the stars out of the row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Movie,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = neliMagenta
                )
                // A blank or whitespace-only title falls back to a fixed label.
                Text(
                    text = rating.title.ifBlank { "Rated Movie" },
                    color = neliTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Star i is gold when i is below rating.stars, so stars = 3 gives three gold and
                // two border-colored stars; 5 or more shows all gold, and 0 or less shows none.
                repeat(5) { i ->
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = if (i < rating.stars) neliGold else neliBorder
                    )
                }
            }
        }
    }
}
