/*
 * Same as MediaSelectAction: when invoked, it passes its one media item to the selection callback.
 */
package com.example.ui.screens

import com.example.model.MediaContent

private class MediaSelectAction2(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val media: MediaContent
) : () -> Unit {
    override fun invoke() {
        onMediaSelected(media)
    }
}
