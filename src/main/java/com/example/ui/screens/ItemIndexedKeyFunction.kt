/*
 * Maps an index to a key computed from both the index and the item at that index.
 */
package com.example.ui.screens

class ItemIndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
