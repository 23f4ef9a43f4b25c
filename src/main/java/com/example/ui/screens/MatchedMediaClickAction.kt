/*
 * Click callback opening the matched media's details; a null match makes it do nothing.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class MatchedMediaClickAction(
    private val matchedMedia: MediaContent?,
    private val onOpenMediaDetails: (MediaContent) -> Unit
) : () -> Unit {
    override fun invoke() {
        matchedMedia?.let(onOpenMediaDetails)
    }
}
