/*
 * A title the user put on the watchlist, kept with what the list shows of it.
 */
package com.example.data.local

/** addedAt orders the list, newest first. */
data class WatchlistItemEntity(
    val id: String = "",
    val title: String = "",
    val posterUrl: String = "",
    val genre: String = "",
    val type: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
