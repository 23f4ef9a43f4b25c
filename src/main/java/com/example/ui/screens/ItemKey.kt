/*
 * Maps an index to the key lambda's result for that list item.
 */
package com.example.ui.screens

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
