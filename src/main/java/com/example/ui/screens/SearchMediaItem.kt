/*
 * Renders one search result as a 130 dp wide card, looking it up by index and passing clicks to
 * the selection callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.MediaContent

internal class SearchMediaItem(
    private val items: List<MediaContent>,
    private val onMediaSelected: (MediaContent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val content = items[index]
        // The remembered click lambda is rebuilt only when the callback or the item changes.
        SearchMediaCard(
            media = content,
            modifier = Modifier.width(130.dp),
            onClick = remember(onMediaSelected, content) {
                { onMediaSelected(content) }
            }
        )
    }
}
