/*
 * One catalogue title (movie, series or short drama) as the repositories, screens and assistant
 * read it, and its conversion into a channel the player can open.
 */
package com.example.model

data class MediaContent(
    val id: String,
    val title: String = "",
    // "movie" or "series"; isSeries follows it.
    val type: String = "movie",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val streamUrl: String = "",
    val streamFormat: String = "hls",
    val genre: String = "",
    val primaryGenre: String = genre,
    val subGenres: List<String> = emptyList(),
    val releaseYear: String = "",
    val rating: String = "",
    val duration: String = "",
    val durationSeconds: Long = 0L,
    val synopsis: String = "",
    val originalTitle: String = "",
    val director: String = "",
    val cast: List<CastMember> = emptyList(),
    val production: String = "",
    val productionCountries: List<String> = emptyList(),
    val originalLanguage: String = "",
    // The provider's classification, e.g. "short_drama", "anime" or "mature_romance".
    val contentType: String = "",
    val audioMode: String = "",
    val audioLanguageLabel: String = "",
    val audioTracks: List<AudioTrackOption> = emptyList(),
    val subtitleUrl: String = "",
    val isSwahiliNarratedMovie: Boolean = false,
    val network: String = "",
    val quality: String = "",
    val isHd: Boolean = false,
    val featured: Boolean = false,
    val isTrending: Boolean = false,
    val isPopular: Boolean = false,
    val isOriginal: Boolean = false,
    val isNewRelease: Boolean = false,
    val isKidsApproved: Boolean = false,
    val published: Boolean = true,
    val isAvailable: Boolean = true,
    val isPlayable: Boolean = true,
    val isFree: Boolean = false,
    val isDownloadable: Boolean = false,
    val isDownloaded: Boolean = false,
    val isOfflineAvailable: Boolean = false,
    val localFilePath: String = "",
    val seasons: List<SeriesSeason> = emptyList(),
    val seasonCount: Int = 0,
    val episodeCount: Int = 0,
    val createdAt: Long = 0L,
    val watchId: String = "",
    val tmdbId: Long = 0L,
    val tmdbUrl: String = "",
    val tmdbMatchStatus: TmdbMatchStatus = TmdbMatchStatus.UNMATCHED,
    val tmdbLookupAtMs: Long = 0L,
    val providerId: String = "",
    val providerName: String = "",
    val providerCategoryId: Int? = null,
    val providerCategoryLabel: String = "",
    val providerVodSub: String = "",
    val providerRemarks: String = "",
    val providerUpdatedAt: Long = 0L,
    val playbackSources: List<PlaybackSourceOption> = emptyList(),
    val youtubeVideoId: String = "",
    val youtubeUrl: String = "",
    val playbackUrl: String = ""
) {
    val isSeries: Boolean get() = type == "series"

    // The provider's mature category is also rated "18+"; either marks an adult title.
    val isAdult: Boolean get() = contentType == "mature_romance" || rating.equals("18+", ignoreCase = true)

    val isShortDrama: Boolean get() = contentType == "short_drama"

    fun isMovie(): Boolean = type == "movie"

    fun isAnime(): Boolean = contentType == "anime"

    fun isSportsCategory(): Boolean =
        genre.contains("sport", ignoreCase = true) || subGenres.any { it.contains("sport", ignoreCase = true) }

    /**
     * The player's channel for this title; its category is the genre, or the type when blank. A
     * title with audio tracks plays the track of the account's audio language.
     */
    fun toPlayableChannel(): LiveChannel = LiveChannel(
        id = id,
        name = title,
        description = synopsis,
        streamUrl = audioTracks.streamUrlOfPreferredLanguage() ?: streamUrl,
        streamType = streamFormat,
        thumbnailUrl = posterUrl.ifBlank { backdropUrl },
        category = genre.ifBlank { type },
        categories = listOf(genre.ifBlank { type }),
        isLiveBroadcast = false,
        seriesId = if (isSeries) id else ""
    )
}
