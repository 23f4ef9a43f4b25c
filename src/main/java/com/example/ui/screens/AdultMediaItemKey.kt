/*
 * Adapts a per-item key function to an index-based one by looking up the item at that index.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class AdultMediaItemKey(
    private val key: (MediaContent) -> Any,
    private val items: List<MediaContent>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
