/*
 * Looks up the watchlist item at an index and returns whatever key the key function gives for it.
 */
package com.example.ui.screens

import com.example.data.local.WatchlistItemEntity

class LibraryMyListSectionItemsKey(private val key: (WatchlistItemEntity) -> Any, private val items: List<WatchlistItemEntity>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
