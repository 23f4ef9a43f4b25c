/*
 * Maps a list index to the result of key applied to the search item there.
 */
package com.example.ui.screens

class SearchTabKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
