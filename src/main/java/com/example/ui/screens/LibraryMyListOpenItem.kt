/*
 * A no-argument callback that passes its stored watchlist item to onOpenItem each time it is
 * invoked.
 */
package com.example.ui.screens

import com.example.data.local.WatchlistItemEntity

internal class LibraryMyListOpenItem(private val onOpenItem: (WatchlistItemEntity) -> Unit, private val item: WatchlistItemEntity) : Function0<Unit> {
    override operator fun invoke(): Unit = onOpenItem.invoke(item)
}
