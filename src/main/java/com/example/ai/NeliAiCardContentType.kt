/*
 * Turns a list index into the content type the given function assigns to that card item.
 */
package com.example.ai

internal class NeliAiCardContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
