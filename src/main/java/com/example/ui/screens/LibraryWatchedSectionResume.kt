/*
 * Bundles one entry with onResume, so a click can resume that entry without taking any arguments.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

internal class LibraryWatchedSectionResume(private val onResume: (ContinueWatchingEntry) -> Unit, private val entry: ContinueWatchingEntry) : Function0<Unit> {
    override operator fun invoke(): Unit = onResume.invoke(entry)
}
