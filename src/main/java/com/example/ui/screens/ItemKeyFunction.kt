/*
 * Maps a list index to the key of the item at that index; out-of-range indexes throw.
 */
package com.example.ui.screens

import com.example.model.MediaContent

class ItemKeyFunction(
    private val key: (MediaContent) -> Any,
    private val items: List<MediaContent>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
