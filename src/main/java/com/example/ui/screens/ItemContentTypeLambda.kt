/*
 * Turns a list index into the content type computed from that item.
 */
package com.example.ui.screens

private class ItemContentTypeLambda(
    private val contentType: (data: Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
