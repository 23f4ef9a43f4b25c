/*
 * Binds one card to a click handler so it can be passed as a parameterless action.
 */
package com.example.ai

/**
 * Forwards [card] to [onCardClick] when invoked.
 */
internal class CardClickAction(
    private val onCardClick: (NeliAiCardItem) -> Unit,
    private val card: NeliAiCardItem
) : () -> Unit {
    override fun invoke() = onCardClick(card)
}
