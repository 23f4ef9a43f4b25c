/*
 * Draws one lazy-list entry by casting the item at the index to MediaContent and showing it as a
 * search result row whose click selects that item.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaContent

class SearchResultItemContent(
    private val items: List<Any?>,
    private val onMediaSelected: (MediaContent) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast fails if the entry at this index is not a MediaContent.
        val media = items[index] as MediaContent
        // Reuse the click callback while the callback and the item stay the same
        val onClick = remember(onMediaSelected, media) { SelectMediaActionItem(onMediaSelected, media) }
        MovieBoxSearchResultRow(media, onClick)
    }
}
