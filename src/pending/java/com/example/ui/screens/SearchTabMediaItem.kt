/*
 * Draws one media cell of the search results grid. It reads the MediaContent at the given index
 * and renders a MediaPosterCard stretched to the full cell width, whose click reports that item
 * through onMediaSelected. The handler is a SearchTabMediaClick stored in the composer's
 * remembered slot and rebuilt only when its inputs change. Unchanged cells therefore keep the same
 * handler object across recompositions.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.example.model.MediaContent

class SearchTabMediaItem(private val items: List<MediaContent>, private val onMediaSelected: (MediaContent) -> Unit) : (LazyGridItemScope, Int, Composer, Int) -> Unit {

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
        // With changed = 0 and both arguments unchanged, dirty ends as 18, which masked by 0x93 is
        // not 146. So the cell skips only when the caller also passes bit 0x80.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
        }
        val content = items[index]
        composer.startReplaceGroup(-730145496)
        sourceInformation(composer, "C*2505@109319L26,2503@109221L214:NeliTabsContent.kt#2thlc2")
        sourceInformationMarkerStart(composer, -439192129, "CC(remember):NeliTabsContent.kt#9igjgp")
        // Rebuild the click handler only when the callback or the media item changes.
        val invalid = composer.changed(onMediaSelected) or composer.changedInstance(content)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = SearchTabMediaClick(onMediaSelected, content)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        MediaPosterCard(content, onClick, Modifier.fillMaxWidth(), composer, 384, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
