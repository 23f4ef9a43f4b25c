/*
 * Turns a list index into the key computed from that item.
 */
package com.example.ui.screens

private class ItemKeyLambda(
    private val key: (data: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
