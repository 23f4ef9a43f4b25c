/*
 * Turns a list index into the content type that the given function assigns to that quick reply.
 */
package com.example.ai

internal class NeliAiQuickReplyContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
