/*
 * Turns a two-argument key function into an index-to-key lookup over a fixed list.
 */
package com.example.ui.screens

class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
