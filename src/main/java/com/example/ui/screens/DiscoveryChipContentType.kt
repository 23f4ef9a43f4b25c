/*
 * Turns an index into the content type of the list item there.
 */
package com.example.ui.screens

internal class DiscoveryChipContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
