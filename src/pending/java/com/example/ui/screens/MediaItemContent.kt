/*
 * Draws the lazy-list row at an index as a popular-list card, padded by the screen profile's
 * horizontal padding and 5 dp vertically. After the skip check, it reuses a remembered select
 * action bound to that movie and rebuilds it when the callback or movie changes. Each start call
 * is matched by an end call.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.model.MediaContent
import com.example.ui.theme.NeliScreenProfile

class MediaItemContent(
    private val items: List<MediaContent>,
    private val onMediaSelected: (MediaContent) -> Unit,
    private val screenProfile: NeliScreenProfile
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller gave no flags for scope, the composer is asked: 0b0100 means changed and
        // 0b0010 means unchanged.
        if ((changed and 0b0110) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
        }
        // Index uses bits 4 and 5 the same way; with changed = 0 and an unchanged index,
        // 0b00010000 is added.
        if ((changed and 0b00110000) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
        }
        // The row is skipped only when bit 0 is clear, scope and index are unchanged and bit 7 is
        // set in changed. For example, changed = 0b10000000 with both unchanged gives 0b10010010.
        if ((dirty and 0b10010011) == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws if index is past the end of items.
        val movie = items[index]
        composer.startReplaceGroup(1969072590)
        sourceInformation(composer, "C*1096@49157L26,1094@49058L345:NeliTabsContent.kt#2thlc2")
        sourceInformationMarkerStart(composer, -1599046666, "CC(remember):NeliTabsContent.kt#9igjgp")
        // Remembered select action, recreated when the callback or the item changes
        val invalid = composer.changed(onMediaSelected) or composer.changedInstance(movie)
        var onSelect = composer.rememberedValue()
        // The remembered slot holds Composer.Empty on first composition, so the action is built
        // then even when nothing changed.
        if (invalid || onSelect === Composer.Empty) {
            onSelect = SelectMediaActionItem(
                onMediaSelected = onMediaSelected,
                movie = movie
            )
            composer.updateRememberedValue(onSelect)
        }
        @Suppress("UNCHECKED_CAST")
        val onSelectAction = onSelect as () -> Unit
        sourceInformationMarkerEnd(composer)
        DiscoveryPopularListCard(
            movie = movie,
            onSelect = onSelectAction,
            modifier = Modifier
                .padding(horizontal = screenProfile.horizontalPadding, vertical = 5.dp),
            composer, 0b0000, 0b0000
        )
        // Closes the group opened before the remember block; both calls run on every pass that is
        // not skipped.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
