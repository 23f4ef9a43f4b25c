/*
 * Binds one entry to the resume callback, so calling it with no arguments resumes that entry.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

internal class ResumeContinueWatchingAction(
    private val onResumeContinueWatching: (ContinueWatchingEntry) -> Unit,
    private val entry: ContinueWatchingEntry
) : () -> Unit {
    override fun invoke() {
        onResumeContinueWatching(entry)
    }
}
