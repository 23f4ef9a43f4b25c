/*
 * Renders one channel search result in a grid cell: the channel at the given index goes to a card
 * whose click action also captures the context.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.model.LiveChannel

// Grid item content for a channel search result, resolved by item index.
class ChannelGridItem(
    private val items: List<LiveChannel>,
    private val context: Context,
    private val onChannelSelected: (LiveChannel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        // remember rebuilds the action only when context, channel or onChannelSelected changes, so
        // recompositions reuse the same instance.
        SearchChannelCard(
            channel = channel,
            onClick = remember(context, channel, onChannelSelected) {
                ChannelOpenAction2(context, onChannelSelected, channel)
            },
        )
    }
}
