/*
 * Converts an index into a key by passing the history entry at that index to key.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

class LibraryWatchedSectionItemsKey(private val key: (ContinueWatchingEntry) -> Any, private val items: List<ContinueWatchingEntry>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
