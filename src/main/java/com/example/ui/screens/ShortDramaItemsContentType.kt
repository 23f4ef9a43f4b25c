/*
 * Adapts a per-item content-type lambda to index lookup over the captured items list.
 */
package com.example.ui.screens

internal class ShortDramaItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
