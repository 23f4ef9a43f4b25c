/*
 * Renders one chat message of a lazy list by its index, handing card selection and command sending
 * through to NeliAiMessageBubble.
 */
package com.example.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessageItemContent(
    private val items: List<NeliAiMessage>,
    private val onCardSelected: (NeliAiCardItem) -> Unit,
    private val onSendCommand: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The lambda wraps onSendCommand, so the bubble gets a new function on each call that
        // forwards the text unchanged.
        NeliAiMessageBubble(message, onCardSelected, { text -> onSendCommand(text) })
    }
}
