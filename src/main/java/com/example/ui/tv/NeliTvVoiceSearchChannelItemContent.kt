/*
 * Draws the channel card for the item at a given index and passes a click on the card to the
 * callback with that channel.
 */
package com.example.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.model.LiveChannel

/** Az items() tartalom-lambdája a hangkeresés csatornakártyáihoz. */
class NeliTvVoiceSearchChannelItemContent(
    private val items: List<LiveChannel>,
    private val onChannelSelected: ((LiveChannel) -> Unit),
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: kotlin.Int) {
          // The channel is read once here, so the click lambda always reports the channel this
          // card was drawn with.
          val channel = items[index]
            TvVoiceChannelCard(
            channel = channel,
            onClick = SelectChannelAction(onChannelSelected, channel),
          )
        
    }
}
