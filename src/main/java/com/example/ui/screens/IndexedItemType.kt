/*
 * Per-index content-type function for a list; every valid index yields null, so all items share
 * one type.
 */
package com.example.ui.screens

class IndexedItemType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // No content type per item; the lookup still checks the index
        items[index]
        return null
    }

}
