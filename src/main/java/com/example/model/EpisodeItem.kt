/*
 * One episode of a series, and its conversion into a channel the player can open.
 */
package com.example.model

data class EpisodeItem(
    val id: String,
    val seriesId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String = "",
    val description: String = "",
    val thumbnailUrl: String = "",
    val streamUrl: String = "",
    val streamFormat: String = "hls",
    val qualityLabel: String = "",
    // Minutes; 0 when unknown.
    val runtime: Int = 0,
    val releaseDate: String = "",
    val isAvailable: Boolean = true,
    val isFree: Boolean = false,
    val isSynced: Boolean = false,
    val backendBaseUrl: String = "",
    val isHd: Boolean = false,
    val isDownloadable: Boolean = false,
    val isSwahili: Boolean = false,
    val audioLanguageLabel: String = "",
    val audioTracks: List<AudioTrackOption> = emptyList(),
    val subtitleUrl: String = "",
    val tmdbUrl: String = "",
    val providerVodId: String = "",
    val providerName: String = "",
    val playbackSources: List<PlaybackSourceOption> = emptyList()
) {
    val durationLabel: String get() = if (runtime > 0) "$runtime min" else ""

    /**
     * The player's channel for this episode, named "Series • S1E2" when a series title is given;
     * a chosen source plays this episode's stream from that source (the source's own stream when
     * the episode lists none from it), else the track of the account's audio language plays.
     */
    fun toPlayableChannel(seriesTitlePrefix: String = "", source: PlaybackSourceOption? = null): LiveChannel {
        val code = "S${seasonNumber}E$episodeNumber"
        return LiveChannel(
            id = id,
            name = if (seriesTitlePrefix.isBlank()) "$code • $title" else "$seriesTitlePrefix • $code",
            description = description,
            streamUrl = (playbackSources.firstOrNull { it.sourceName == source?.sourceName } ?: source)?.streamUrl
                ?: audioTracks.streamUrlOfPreferredLanguage() ?: streamUrl,
            streamType = source?.format ?: streamFormat,
            thumbnailUrl = thumbnailUrl,
            categories = listOf("series"),
            isLiveBroadcast = false,
            seriesId = seriesId,
            parentSeriesId = seriesId,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber
        )
    }
}
