/*
 * Renders one quick-reply chip in a lazy list. For a row index it reads the reply string,
 * remembers a NeliAiQuickReplyAction for it and draws the text in a round, bordered, clickable
 * box. Tapping the chip calls onQuickReplyClick with that reply's text. The scope and index checks
 * decide whether the row is skipped. The remembered action is replaced only when the callback or
 * the reply string differs from the last composition. The replace group opened before the remember
 * step is closed after the box and before the trace ends.
 */
package com.example.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NeliAiQuickReplyItemContent(
    private val items: List<Any?>,
    private val onQuickReplyClick: (String) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // The low bits of changed carry what the caller already knows about each argument. Only
        // where a slot's bits are zero does the composer compare that argument itself; for
        // example, an unchanged index adds 0x10.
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
        // 0x92. A dirty of 0x12, which comes from changed 0 with both arguments unchanged, does
        // not match, so the chip is redrawn.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Every element must be a String; any other element throws ClassCastException at this
            // cast.
            val reply = items[index] as String
            composer.startReplaceGroup(1247098160)
            sourceInformation(composer, "C*700@29999L28,695@29731L672:NeliAiAssistantSheet.kt#naolo9")
            sourceInformationMarkerStart(composer, -1899425745, "CC(remember):NeliAiAssistantSheet.kt#9igjgp")
            // Reuse the click handler unless the callback or the reply changed
            val invalid = composer.changed(onQuickReplyClick) or composer.changed(reply)
            var onClick = composer.rememberedValue()
            // The reply is compared by equality, so a recomposition with an equal string keeps the
            // old action. The clickable modifier then receives the same handler instance as
            // before.
            if (invalid || onClick === Composer.Empty) {
                onClick = NeliAiQuickReplyAction(onQuickReplyClick, reply)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // Modifier order matters here. Clip comes first so the background and border are drawn
            // inside the circle. Padding comes after clickable, so the tap area includes the
            // padding and only the text is inset.
            @Suppress("UNCHECKED_CAST")
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0xFF172042))
                    .border(
                        width = 1.dp,
                        color = Color(0x44FF007A),
                        shape = CircleShape
                    )
                    .clickable(
                        onClick = onClick as () -> Unit
                    )
                    .padding(
                        horizontal = 10.dp,
                        vertical = 5.dp
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // The label shows the same string that the click handler passes on, so the text
                // the user taps is the text that is sent.
                Text(
                    text = reply,
                    color = Color(0xFFFFB8D6),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Closes the replace group opened before the remember step; every path that opens that
            // group must reach this call.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
