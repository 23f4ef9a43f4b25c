/*
 * Renders the item at a given index as a poster thumbnail card whose select and play callbacks
 * carry that item; the index must lie within items.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaContent

internal class AdultMediaItemContent(
    private val items: List<MediaContent>,
    private val onMediaSelected: (MediaContent) -> Unit,
    private val onPlayMedia: (MediaContent) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val content = items[index]
        // Remembered per callback and item, so recompositions hand the card the same lambdas.
        val onMediaSelectedLambda = remember(onMediaSelected, content) {
            { onMediaSelected(content) }
        }
        val onPlayMediaLambda = remember(onPlayMedia, content) {
            { onPlayMedia(content) }
        }

        AdultMediaPosterThumbnailCard(
            content,
            onMediaSelectedLambda,
            onPlayMediaLambda,
        )
    }
}
