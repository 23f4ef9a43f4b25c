/*
 * Turns a per-item content-type function into an index lookup through items[index]; an
 * out-of-range index throws.
 */
package com.example.ui.tv

internal class ChipItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
