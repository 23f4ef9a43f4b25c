/*
 * A no-argument callback bound to one media item; invoking it passes that item to
 * onOpenMediaDetails.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class LibraryMoreSectionOpenMediaDetails(private val onOpenMediaDetails: (MediaContent) -> Unit, private val content: MediaContent) : () -> Unit {
    override fun invoke() = onOpenMediaDetails(content)
}
