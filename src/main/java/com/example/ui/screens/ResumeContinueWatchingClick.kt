/*
 * Binds one continue-watching entry to its resume callback, so invoking it with no arguments
 * resumes that entry.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

internal class ResumeContinueWatchingClick(
    private val onResumeContinueWatching: (ContinueWatchingEntry) -> Unit,
    private val entry: ContinueWatchingEntry
) : () -> Unit {
    override fun invoke() = onResumeContinueWatching(entry)
}
