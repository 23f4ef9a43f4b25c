/*
 * Maps a list index to a key by passing the index and that item to key.
 */
package com.example.ui.screens

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }

}
