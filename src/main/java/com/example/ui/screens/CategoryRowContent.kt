/*
 * Fills a lazy row with one poster card per category item. Each card's select and play actions
 * call the given callbacks with that card's movie.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.example.model.MediaContent

internal class CategoryRowContent(
    private val categoryItems: List<MediaContent>,
    private val adultCategoryName: String,
    private val onMediaSelected: (MediaContent) -> Unit,
    private val onPlayMedia: (MediaContent) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRow: LazyListScope) {
        // NullContentType returns null for every item, so all cards share one content type.
        lazyRow.items(
            items = categoryItems,
            key = AdultMediaIdFunction(adultCategoryName),
            contentType = NullContentType
        ) { movie ->
            DiscoveryPosterCard(
                movie = movie,
                onSelect = { onMediaSelected(movie) },
                onPlay = { onPlayMedia(movie) }
            )
        }
    }
}
