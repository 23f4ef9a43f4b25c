/*
 * Turns a grid index into the key of that item.
 */
package com.example.ui.screens

class ChannelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
