/*
 * One playable channel: a live TV channel, or a movie or episode handed to the player as one.
 */
package com.example.model

data class LiveChannel(
    val id: String,
    val name: String,
    val description: String = "",
    val streamUrl: String = "",
    val backupStreamUrl: String = "",
    val embedUrl: String = "",
    // "hls", "mp4", or "embed" for a channel that plays in a web page.
    val streamType: String = "hls",
    val thumbnailUrl: String = "",
    val category: String = "",
    val categories: List<String> = emptyList(),
    val isLiveBroadcast: Boolean = true,
    val currentProgram: String = "",
    val priorityTier: Int = 0,
    val isAzam: Boolean = false,
    val lockMessage: String = "",
    // The subscription package's label, not an Android package.
    val packageName: String = "",
    val providerChannelId: String = "",
    val seriesId: String = "",
    val parentSeriesId: String = "",
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null
) {
    /** Embedded channels play in a web view instead of the native player. */
    fun isEmbedded(): Boolean = streamType == "embed" || embedUrl.isNotBlank()

    fun isYoutubeEmbedded(): Boolean = isEmbedded() &&
        listOf(embedUrl, streamUrl).any { it.contains("youtube.com", true) || it.contains("youtu.be", true) }

    // A YouTube embed may not be shown in picture-in-picture; every other channel may.
    fun isPipAllowedForChannel(): Boolean = !isYoutubeEmbedded()
}

/** The player's name for a channel; episodes and titles become channels of the same type. */
typealias PlayableChannel = LiveChannel
