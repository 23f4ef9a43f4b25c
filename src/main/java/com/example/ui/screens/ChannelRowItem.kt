/*
 * Renders one channel in a horizontal lazy row: the channel at the index goes to a card fixed at
 * 140 dp wide with a remembered tap action.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.LiveChannel

// Item content for a horizontal channel row, resolved by item index.
class ChannelRowItem(
    private val items: List<LiveChannel>,
    private val context: Context,
    private val onChannelSelected: (LiveChannel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        SearchChannelCard(
            channel = channel,
            modifier = Modifier.width(140.dp),
            onClick = remember(context, channel, onChannelSelected) {
                // Rebuilt only when context, channel or onChannelSelected changes; otherwise the
                // remembered instance is reused across recompositions.
                ChannelOpenAction(context, onChannelSelected, channel)
            },
        )
    }
}
