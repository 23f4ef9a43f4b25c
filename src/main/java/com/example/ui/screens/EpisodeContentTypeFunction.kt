/*
 * Turns a list index into the content type computed for that item.
 */
package com.example.ui.screens

class EpisodeContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
