/*
 * Turns a column index into the content type contentType gives that item.
 */
package com.example.ui.screens

class ColumnItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
