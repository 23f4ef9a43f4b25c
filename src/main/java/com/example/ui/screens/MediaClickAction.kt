/*
 * Click callback that always passes its one fixed media item to the details opener.
 */
package com.example.ui.screens

import com.example.model.MediaContent

private class MediaClickAction(
    private val onOpenMediaDetails: (MediaContent) -> Unit,
    private val media: MediaContent
) : () -> Unit {
    override fun invoke() {
        onOpenMediaDetails(media)
    }
}
