/*
 * Renders one media entry of a lazy list as a tall poster card, looking the item up by index and
 * wiring up its click handler.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.model.MediaContent

internal class DiscoveryMediaItem(
    private val items: List<MediaContent>,
    private val onMediaSelected: (MediaContent) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the callback and the item, so the handler is rebuilt only when either changes.
        val click = remember(onMediaSelected, item) { MediaSelectClick(onMediaSelected, item) }
        DiscoveryTallPosterCard(item, click)
    }
}
