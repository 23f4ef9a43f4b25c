/*
 * Draws one search result row: it takes the media item at the given index, builds a click handler
 * for it and passes both to the row composable.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.model.MediaContent

/** Renders one search result row of the lazy list. */
class SearchHistoryResultItemContent(
    private val items: List<MediaContent>,
    private val context: Context,
    private val cleanQuery: String,
    private val onMediaSelected: (MediaContent) -> Unit,
    private val recentSearches: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reused across recompositions until context, query, callback or item changes; a different
        // recentSearches state alone does not rebuild it.
        val onMediaClick = remember(context, cleanQuery, onMediaSelected, item) {
            SaveSearchAndSelectMediaAction(context, cleanQuery, onMediaSelected, item, recentSearches)
        }
        MovieBoxSearchResultRow(item, onMediaClick)
    }
}
