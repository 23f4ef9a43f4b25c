/*
 * Adapts a per-item key function so it can be called with an index, by applying key to
 * items[index].
 */
package com.example.ui.screens

import com.example.model.MediaContent

class LibraryMoreSectionItemsKey(private val key: (MediaContent) -> Any, private val items: List<MediaContent>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
