/*
 * A key function for watchlist items that ignores its argument and always returns null.
 */
package com.example.ui.screens

import com.example.data.local.WatchlistItemEntity

object LibraryMyListSectionItemsNullKey : Function1<WatchlistItemEntity, Nothing?> {
    override operator fun invoke(p1: WatchlistItemEntity): Nothing? = null
}
