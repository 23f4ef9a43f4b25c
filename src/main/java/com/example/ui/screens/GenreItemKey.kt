/*
 * Maps a list index to the key of the item there, and throws on an out-of-range index.
 */
package com.example.ui.screens

internal class GenreItemKey(
    private val key: ((Any) -> Any),
    private val items: List<Any>
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
