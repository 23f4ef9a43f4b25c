/*
 * Renders the media item at a given index, within a lazy list item scope, as a poster card.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.model.MediaContent

// Shows one poster card per item; a click opens the item's details.
class LibraryMoreSectionItem(private val items: List<MediaContent>, private val onOpenMediaDetails: (MediaContent) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val content = items[index]
        // The click handler is a new object bound to this content, so the card reports which item
        // was tapped without holding the index.
        NeliplayMoviePosterCard(media = content, onClick = LibraryMoreSectionOpenMediaDetails(onOpenMediaDetails = onOpenMediaDetails, content))
    }
}
