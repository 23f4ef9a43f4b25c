/*
 * Maps a grid index to its item's content type via contentType.
 */
package com.example.ui.screens

class MediaItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
