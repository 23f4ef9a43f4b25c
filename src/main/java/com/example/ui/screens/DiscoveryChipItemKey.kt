/*
 * Turns an index into the key of the list item there.
 */
package com.example.ui.screens

internal class DiscoveryChipItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
