/*
 * A no-argument callback that hands its stored watchlist item to onRemoveItem whenever it is
 * invoked.
 */
package com.example.ui.screens

import com.example.data.local.WatchlistItemEntity

internal class LibraryMyListRemoveItem(private val onRemoveItem: (WatchlistItemEntity) -> Unit, private val item: WatchlistItemEntity) : Function0<Unit> {
    override operator fun invoke(): Unit = onRemoveItem.invoke(item)
}
