/*
 * Adapts an (index, row) key function into an index-only lookup over the rows.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

internal class IndexedChannelKey(
    private val key: (Int, List<LiveChannel>) -> Any,
    private val items: List<List<LiveChannel>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
