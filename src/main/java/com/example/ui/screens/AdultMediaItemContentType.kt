/*
 * Adapts a per-item content-type function to an index-based one, looking up the item by index
 * first.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class AdultMediaItemContentType(
    private val contentType: (MediaContent) -> Any?,
    private val items: List<MediaContent>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
