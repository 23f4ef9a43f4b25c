/*
 * Adapts a per-item content-type function to index lookups; an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.example.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
