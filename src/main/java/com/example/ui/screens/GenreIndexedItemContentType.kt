/*
 * Reads the item at the index, so a bad index throws, then always returns null.
 */
package com.example.ui.screens

internal class GenreIndexedItemContentType(
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
