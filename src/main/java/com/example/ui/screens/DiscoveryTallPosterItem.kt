/*
 * Renders the item at a list index as a tall poster card whose click reports that media.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.MediaContent

internal class DiscoveryTallPosterItem(
    private val items: List<MediaContent>,
    private val onMediaSelected: (MediaContent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val media = items[index]
        // Keyed on callback and media, so recomposition keeps the same click lambda.
        val onClick = remember(onMediaSelected, media) { { onMediaSelected(media) } }
        DiscoveryTallPosterCard(media, onClick = onClick)
    }
}
