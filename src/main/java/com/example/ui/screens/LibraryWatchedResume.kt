/*
 * A no-argument callback bound to one history entry; invoking it passes that entry to onResume.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

internal class LibraryWatchedResume(private val onResume: (ContinueWatchingEntry) -> Unit, private val entry: ContinueWatchingEntry) : Function0<Unit> {
    override operator fun invoke(): Unit = onResume.invoke(entry)
}
