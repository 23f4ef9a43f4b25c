/*
 * Turns an item-based content type function into an index-based one for index-based callers.
 */
package com.example.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/** Maps a list index to the content type of the item at that index. */
class ContentTypeByIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws if index is outside items.
        return contentType(items[index])
    }
}
