/*
 * Turns an item-to-content-type function into an index-based one by reading the item from the list
 * and passing it on.
 */
package com.example.ui.tv

/** Az items() contentType-lambdája: az index alapján az elem tartalomtípusát adja vissza. */
class NeliTvVoiceSearchItemContentType(
    private val contentType: (kotlin.Any?) -> kotlin.Any?,
    private val items: List<kotlin.Any?>,
) : (kotlin.Int) -> kotlin.Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any? {
        // A null result from contentType is returned unchanged.
        return contentType.invoke(items[index])
    }
}
