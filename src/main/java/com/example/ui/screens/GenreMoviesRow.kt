/*
 * Adds one lazy-list item per movie, each a tall poster card that reports its movie when clicked.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import com.example.model.MediaContent

internal class GenreMoviesRow(
    private val genreMovies: List<MediaContent>,
    private val firstGenreName: String,
    private val onMediaSelected: (MediaContent) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            count = genreMovies.size,
            key = { index -> "movie_${firstGenreName}_${genreMovies[index].id}" },
            contentType = { null }
        ) { index ->
            val movie = genreMovies[index]
            // Kept across recompositions until the callback or the movie changes.
            val onClick = remember(onMediaSelected, movie) { { onMediaSelected(movie) } }
            DiscoveryTallPosterCard(movie, onClick)
        }
    }
}
