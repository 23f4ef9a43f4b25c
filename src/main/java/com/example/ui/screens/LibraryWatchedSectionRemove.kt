/*
 * Bundles one entry with onRemove; invoking it passes entry.id, not the whole entry, to onRemove.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

internal class LibraryWatchedSectionRemove(private val onRemove: (String) -> Unit, private val entry: ContinueWatchingEntry) : Function0<Unit> {
    override operator fun invoke(): Unit = onRemove.invoke(entry.id)
}
