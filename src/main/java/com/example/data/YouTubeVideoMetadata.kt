/*
 * Holds one video's display details and playability flags. When no embed URL is passed, one is
 * built from the video ID at construction, so copy() with a new videoId keeps the old URL.
 */
package com.example.data

data class YouTubeVideoMetadata(
    val videoId: String,
    val title: String,
    val channelTitle: String,
    val thumbnailUrl: String,
    val durationLabel: String = "",
    val viewCount: Long = 0L,
    val isEmbeddable: Boolean = true,
    val isAvailable: Boolean = true,
    val embedUrl: String = "https://streaming.example/embed-video/$videoId"
)
