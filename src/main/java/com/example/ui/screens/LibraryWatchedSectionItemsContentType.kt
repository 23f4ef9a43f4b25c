/*
 * Gives the content type of the history entry at an index; items[index] throws for an index
 * outside the list.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

class LibraryWatchedSectionItemsContentType(private val contentType: (ContinueWatchingEntry) -> Any?, private val items: List<ContinueWatchingEntry>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
