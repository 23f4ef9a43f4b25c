/*
 * Turns a list index into the key computed for that item.
 */
package com.example.ui.screens

class EpisodeKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
