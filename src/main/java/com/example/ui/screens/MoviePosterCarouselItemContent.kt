/*
 * Builds the composable for each poster slot, drawing a NeliplayMoviePosterCard for items[index].
 * Its MoviePosterCarouselClick is remembered per onMediaSelected and media pair, so recomposition
 * reuses the same handler.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaContent

fun MoviePosterCarouselItemContent(
    items: List<MediaContent>,
    onMediaSelected: (MediaContent) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val media = items[index]
    val onClick = remember(onMediaSelected, media) { MoviePosterCarouselClick(onMediaSelected, media) }
    NeliplayMoviePosterCard(media = media, onClick = onClick)
}
