/*
 * Turns a list index into the key that the given function assigns to that quick reply.
 */
package com.example.ai

internal class NeliAiQuickReplyKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
