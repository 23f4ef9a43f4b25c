/*
 * A content-type function for history entries that always returns null, whatever entry it
 * receives.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

object LibraryWatchedSectionItemsNullContentType : Function1<ContinueWatchingEntry, Nothing?> {
    override operator fun invoke(p1: ContinueWatchingEntry): Nothing? = null
}
