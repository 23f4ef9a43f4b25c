/*
 * Zero-argument callback that passes the captured recommended media item to
 * onSelectRecommendedMedia when invoked.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class RecommendedMediaSelectAction(
    private val onSelectRecommendedMedia: (MediaContent) -> Unit,
    private val rec: MediaContent
) : Function0<Unit> {
    override fun invoke() {
        onSelectRecommendedMedia(rec)
    }

}
