/*
 * Maps an index in a second list of history entries to that entry's content type, which may be
 * null.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

class LibraryWatchedSectionSecondItemsContentType(private val contentType: (ContinueWatchingEntry) -> Any?, private val items: List<ContinueWatchingEntry>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
