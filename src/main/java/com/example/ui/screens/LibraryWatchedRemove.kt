/*
 * A no-argument callback that calls onRemove with the bound entry's id, not with the entry itself.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

internal class LibraryWatchedRemove(private val onRemove: (String) -> Unit, private val entry: ContinueWatchingEntry) : Function0<Unit> {
    override operator fun invoke(): Unit = onRemove.invoke(entry.id)
}
