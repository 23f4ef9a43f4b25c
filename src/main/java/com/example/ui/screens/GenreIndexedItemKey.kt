/*
 * Maps a list index to a key built from both that index and its item.
 */
package com.example.ui.screens

internal class GenreIndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
