/*
 * Turns a per-item key function into an index lookup through items[index]; an out-of-range index
 * throws.
 */
package com.example.ui.tv

internal class ChipItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
