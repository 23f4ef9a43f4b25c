/*
 * Holds voice search matches, split into channels and media, with the cleaned query.
 */
package com.example.ui.tv

import com.example.model.LiveChannel
import com.example.model.MediaContent

data class TvVoiceSearchResults(
    val cleanedQuery: String,
    val channels: List<LiveChannel>,
    val media: List<MediaContent>
) {
    /**
     * Recomputed on each read from both list sizes: 2 channels plus 3 media gives 5.
     */
    val totalCount: Int get() = channels.size + media.size
}
