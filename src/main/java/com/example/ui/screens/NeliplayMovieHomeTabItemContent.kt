/*
 * Emits one lazy-list card per continue-watching entry, binding each card's resume callback to its
 * own entry through a small function object instead of a fresh lambda.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import com.example.data.ContinueWatchingEntry

internal class ContinueWatchingResumeAction(
    private val onResumeContinueWatching: (ContinueWatchingEntry) -> Unit,
    private val entry: ContinueWatchingEntry
) : () -> Unit {
    override fun invoke() {
        onResumeContinueWatching(entry)
    }
}

// One card per continue-watching entry, each resuming its own entry.
internal fun LazyListScope.neliplayMovieHomeTabContinueWatchingItems(
    continueWatchingItems: List<ContinueWatchingEntry>,
    onResumeContinueWatching: (ContinueWatchingEntry) -> Unit
) {
    items(continueWatchingItems) { entry ->
        val onResumeMovie = remember(onResumeContinueWatching, entry) { ContinueWatchingResumeAction(onResumeContinueWatching, entry) }
        ContinueWatchingMovieCard(
            entry = entry,
            onResume = onResumeMovie
        )
    }
}
