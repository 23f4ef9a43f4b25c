/*
 * Renders the history entry at a given index, within a lazy list item scope, as a card.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.ContinueWatchingEntry

// Shows one history card per entry, with resume and remove actions.
class LibraryWatchedSectionItem(private val items: List<ContinueWatchingEntry>, private val onResume: (ContinueWatchingEntry) -> Unit, private val onRemove: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside the list, so the caller's item count has to
        // match items.size.
        val entry = items[index]
        WatchedMovieHistoryCard(
            entry = entry,
            onClick = LibraryWatchedResume(onResume = onResume, entry),
            onRemove = LibraryWatchedRemove(onRemove = onRemove, entry),
        )
    }
}
