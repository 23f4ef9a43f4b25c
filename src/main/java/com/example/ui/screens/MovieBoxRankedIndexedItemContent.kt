/*
 * Builds the composable for each ranked slot, drawing a TopRankedMovieCard for the media at that
 * index whose click passes that media to onMediaSelected.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaContent

fun MovieBoxRankedIndexedItemContent(
    items: List<MediaContent>,
    onMediaSelected: (MediaContent) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val media = items[index]
    // Ranks shown on the cards start at 1.
    TopRankedMovieCard(
        rank = index + 1,
        media = media,
        onClick = remember(onMediaSelected, media) { SelectMediaAction(onMediaSelected, media) }
    )
}
