/*
 * Turns an item-to-key function into an index-based one by first reading the item from the list.
 */
package com.example.ui.tv

/** Az items() kulcs-lambdája: az index alapján az elemhez tartozó kulcsot adja vissza. */
class NeliTvVoiceSearchItemKey(
    private val key: (kotlin.Any?) -> kotlin.Any,
    private val items: List<kotlin.Any?>,
) : (kotlin.Int) -> kotlin.Any {
    override fun invoke(index: kotlin.Int): kotlin.Any {
        // An out-of-range index throws before the key function is called.
        return key.invoke(items[index])
    }
}
