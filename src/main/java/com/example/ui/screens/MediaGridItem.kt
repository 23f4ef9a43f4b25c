/*
 * Renders one grid cell by looking up the media item at the given index and handing it to a card
 * with a click action.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaContent

// Grid item content for a media search result, resolved by item index.
class MediaGridItem(
    private val items: List<MediaContent>,
    private val onMediaSelected: (MediaContent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items makes this lookup throw.
        val media = items[index]
        SearchMediaCard(
            media = media,
            onClick = remember(onMediaSelected, media) { SearchTabMediaClick(onMediaSelected, media) },
        )
    }
}
