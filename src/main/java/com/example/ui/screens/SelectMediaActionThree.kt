/*
 * Holds one media item and a callback, so invoking it reports that item as selected.
 */
package com.example.ui.screens

import com.example.model.MediaContent

private class SelectMediaActionThree(
    private val onMediaSelected: (MediaContent) -> Unit,
    private val media: MediaContent
) : () -> Unit {
    override fun invoke() {
        onMediaSelected(media)
    }

}
