/*
 * Adds one section per genre to a lazy list: each genre name paired with its media list gets a
 * header with the name and item count, a horizontal row of the media, a banner ad and, on even
 * positions, a native card ad. Padding, spacing and title size come from the screen profile. Taps
 * on media reach the caller through onMediaSelected, which is passed down to GenreMoviesRow
 * inside each row.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoNativeCardAd
import com.example.model.MediaContent
import com.example.ui.theme.NeliScreenProfile
import com.example.ui.theme.neliSurfaceVariant
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary

internal fun LazyListScope.discoveryGenreRows(
    items: List<Pair<String, List<MediaContent>>>,
    screenProfile: NeliScreenProfile,
    onMediaSelected: (MediaContent) -> Unit,
) {
    // Keys come from the genre name alone, so genre names must be unique within items, because a
    // lazy list rejects duplicate keys.
    itemsIndexed(
        items = items,
        key = { _, (genre) -> "movie_genre_$genre" },
    ) { i, (genre, movies) ->
        Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("movie_first_genre_row_$genre")) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = screenProfile.horizontalPadding, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the title all width left after the spacer and badge, so a long
                // name is cut off with an ellipsis instead of pushing the badge off screen.
                Text(
                    genre,
                    color = neliTextPrimary,
                    fontSize = if (screenProfile.isSmallPhone) 16.sp else 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier.clip(CircleShape).background(neliSurfaceVariant).padding(horizontal = 9.dp, vertical = 3.dp),
                ) {
                    // Shows the size of the genre's list, so a list of 12 entries shows "12" and
                    // an empty list shows "0".
                    Text(
                        movies.size.toString(),
                        color = neliTextSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = screenProfile.horizontalPadding, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(screenProfile.cardSpacing),
            ) {
                GenreMoviesRow(movies, genre, onMediaSelected)(this)
            }
            // The placement key includes the row index, so each section gets a distinct key, such
            // as discovery_movie_cat_3 for the fourth row.
            StartIoBannerAd(
                placementKey = "discovery_movie_cat_$i",
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 2.dp),
            )
            // A native card ad follows every second genre row.
            if (i % 2 == 0) {
                // With a zero-based index i, rows 0, 2 and 4 (the first, third and fifth) get this
                // card, and the same i is passed as its index.
                StartIoNativeCardAd(
                    placementKey = "discovery_movie_native_$i",
                    adIndex = i,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = screenProfile.horizontalPadding, vertical = 6.dp),
                )
            }
        }
    }
}
