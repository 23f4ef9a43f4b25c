/*
 * Renders one card row of a lazy list. For a row index it reads the item from the shared items
 * list, builds or reuses a click handler for it and draws a NeliAiActionMediaCard. The scope and
 * index are compared against the previous composition to decide whether the whole row can be
 * skipped. The click handler is kept in the composer's remembered slot, so the same
 * NeliAiCardClick instance survives recompositions while onCardClick and the item stay the same.
 */
package com.example.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class NeliAiCardItemContent(
    private val items: List<Any?>,
    private val onCardClick: (NeliAiCardItem) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // dirty starts from the caller's bits. It gains 0x4 or 0x2 for scope, and 0x20 or 0x10 for
        // index, only where the caller left those bits at zero.
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only if the composer is skipping and dirty under mask 0x93 equals
        // 0x92. For example, changed 0 with both arguments unchanged gives dirty 0x12, which does
        // not match, so the card is still drawn.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Every element must be a NeliAiCardItem; any other element throws ClassCastException
            // at this cast.
            val item = items[index] as NeliAiCardItem
            composer.startReplaceGroup(270278530)
            sourceInformation(composer, "C*683@29370L21,681@29276L137:NeliAiAssistantSheet.kt#naolo9")
            sourceInformationMarkerStart(composer, -1238204435, "CC(remember):NeliAiAssistantSheet.kt#9igjgp")
            // Reuse the click handler unless the callback or the item changed
            val invalid = composer.changed(onCardClick) or composer.changedInstance(item)
            var onClick = composer.rememberedValue()
            // Composer.Empty marks a slot that was never filled, so the first composition always
            // creates the handler.
            if (invalid || onClick === Composer.Empty) {
                onClick = CardClickAction(onCardClick, item)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            NeliAiActionMediaCard(item, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
