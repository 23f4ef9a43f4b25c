/*
 * Turns an index into a content type by passing items[index] to contentType; a null result passes
 * straight through.
 */
package com.example.ui.screens

import com.example.model.MediaContent

class LibraryMoreSectionItemsContentType(private val contentType: (MediaContent) -> Any?, private val items: List<MediaContent>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
