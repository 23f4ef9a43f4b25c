/*
 * Maps a grid index to contentType applied to the search item there.
 */
package com.example.ui.screens

class SearchTabContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
