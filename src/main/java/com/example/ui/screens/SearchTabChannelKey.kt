/*
 * Maps a grid index to the result of key applied to the channel at that position.
 */
package com.example.ui.screens

class SearchTabChannelKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
