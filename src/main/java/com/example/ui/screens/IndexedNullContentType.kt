/*
 * Content-type function by index that always returns null but still throws for indexes outside the
 * list.
 */
package com.example.ui.screens

class IndexedNullContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // Reads the item only for its bounds check
        items[i]
        return null
    }
}
