/*
 * Wraps a click callback and one reply string into an action that takes no arguments.
 */
package com.example.ai

internal class NeliAiQuickReplyAction(
    private val onQuickReplyClick: (String) -> Unit,
    private val reply: String
) : () -> Unit {
    override fun invoke() {
        onQuickReplyClick(reply)
    }
}
