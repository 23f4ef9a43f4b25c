/*
 * Turns a list index into the key the given function assigns to that item; an index out of range
 * throws.
 */
package com.example.ai

internal class NeliAiCardKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
