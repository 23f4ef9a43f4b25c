/*
 * Click handler that first saves the query to recent searches, then passes the chosen media to the
 * selection callback.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.model.MediaContent

internal class SaveSearchAndSelectMediaAction(
    private val context: Context,
    private val cleanQuery: String,
    private val onMediaSelected: (MediaContent) -> Unit,
    private val media: MediaContent,
    private val recentSearches: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        val updated = saveRecentSearch(context, cleanQuery)
        // Storing the returned list in this state updates whatever reads it before the selection
        // runs.
        recentSearches.value = updated
        onMediaSelected(media)
    }
}
