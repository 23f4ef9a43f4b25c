/*
 * Turns a grid index into a stable key by applying the key lambda to that item; an out-of-range
 * index throws.
 */
package com.example.ui.screens

internal class ShortDramaItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
