/*
 * A key function for history entries that ignores its argument and always returns null.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

object LibraryWatchedSectionItemsNullKey : Function1<ContinueWatchingEntry, Nothing?> {
    override operator fun invoke(p1: ContinueWatchingEntry): Nothing? = null
}
