/*
 * Binds one media item to the selection callback, giving a no-argument handler that forwards that
 * item when invoked.
 */
package com.example.ui.screens

import com.example.model.MediaContent

private class MediaSelectAction(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val media: MediaContent
) : () -> Unit {
    override fun invoke() {
        onMediaSelected(media)
    }
}
