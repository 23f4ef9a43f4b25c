/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.example.ui.screens

/**
 * Maps an item index to the content type of the item at that position in [items].
 */
class SearchTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
