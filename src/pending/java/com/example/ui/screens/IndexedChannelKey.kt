/*
 * Adapts an (index, row) key function into an index-only lookup over the rows.
 */
package com.example.ui.screens

private class IndexedChannelKey(
    private val key: (Int, List<Channel>) -> Any,
    private val items: List<List<Channel>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
