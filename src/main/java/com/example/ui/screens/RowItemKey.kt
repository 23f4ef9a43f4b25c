/*
 * Turns a row index into the key that key gives its item.
 */
package com.example.ui.screens

class RowItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
