/*
 * Maps a list index to that item's content type, which may be null; out-of-range indexes throw.
 */
package com.example.ui.screens

import com.example.model.MediaContent

class ItemContentTypeFunction(
    private val contentType: (MediaContent) -> Any?,
    private val items: List<MediaContent>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
