/*
 * Turns a row index into its item's content type through contentType.
 */
package com.example.ui.screens

class RowItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
