/*
 * Gives the content type of the watchlist item at an index by applying contentType to
 * items[index]; null is allowed.
 */
package com.example.ui.screens

import com.example.data.local.WatchlistItemEntity

class LibraryMyListSectionItemsContentType(private val contentType: (WatchlistItemEntity) -> Any?, private val items: List<WatchlistItemEntity>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
