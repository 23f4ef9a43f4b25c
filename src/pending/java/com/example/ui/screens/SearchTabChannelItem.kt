/*
 * Draws one cell of a lazy grid of live channels. It fetches the LiveChannel at the given index,
 * shows it with ChannelCard, and wires the card's click to onChannelSelected for that channel. The
 * click handler is a SearchTabChannelClick kept in the composer's remembered slot. The card
 * therefore gets the same handler object until either the callback or the channel changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.model.LiveChannel
import com.example.ui.components.ChannelCard

class SearchTabChannelItem(private val items: List<LiveChannel>, private val onChannelSelected: (LiveChannel) -> Unit) : (LazyGridItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Work out which of the scope and index arguments changed, and skip when neither did.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A skip needs both "unchanged" flags (2 for scope, 16 for index) and the caller's 0x80
        // bit. A changed argument sets 4 or 32 instead, which forces the body to run.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
        }
        val channel = items[index]
        composer.startReplaceGroup(-974988181)
        sourceInformation(composer, "C*2483@108387L30,2481@108289L154:NeliTabsContent.kt#2thlc2")
        sourceInformationMarkerStart(composer, -308542884, "CC(remember):NeliTabsContent.kt#9igjgp")
        // Rebuild the click handler only when the callback or the channel changes.
        val invalid = composer.changed(onChannelSelected) or composer.changedInstance(channel)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = SearchTabChannelClick(onChannelSelected, channel)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        ChannelCard(channel, onClick, null, null, null, false, composer, 0, 60)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
