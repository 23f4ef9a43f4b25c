/*
 * Supplies a content type for grid items, always null regardless of item.
 */
package com.example.ui.screens

internal object ShortDramaItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
