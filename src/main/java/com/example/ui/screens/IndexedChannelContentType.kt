/*
 * Content-type lookup that gives every row index the same "channel_row" type.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class IndexedChannelContentType(
    private val items: List<List<LiveChannel>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        items[index]
        return "channel_row"
    }
}
