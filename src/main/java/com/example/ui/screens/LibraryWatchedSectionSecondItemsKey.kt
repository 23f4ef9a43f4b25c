/*
 * Maps an index in a second list of history entries to a key by applying key to items[index].
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

class LibraryWatchedSectionSecondItemsKey(private val key: (ContinueWatchingEntry) -> Any, private val items: List<ContinueWatchingEntry>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
