/*
 * Fills in a provider record from the hongniu detail endpoint when it lacks playback sources, has
 * too few episodes, or still has a CJK synopsis. Otherwise it returns the stored data. Stored and
 * fetched fields are merged, with stored TMDB data winning, and any CJK title or synopsis is
 * translated. The result is saved through mergeProviderRecordsSafely and returned with its
 * episodes.
 */
package com.example.data

import com.example.model.EpisodeItem
import com.example.model.MediaContent
import com.example.model.TmdbMatchStatus

suspend fun hydrateHongniuDetailIfNeeded(media: MediaContent): Pair<MediaContent, List<EpisodeItem>> {
    // Records from other providers, or without a provider id, are never fetched and only get an
    // English title and synopsis.
    if (media.providerName != "hongniu" || media.providerId.isBlank()) {
        val englishOnlyMedia = MediaContentRepository.ensureEnglishTitleAndSynopsis(media)
        return englishOnlyMedia to MediaContentRepository.getEpisodesForSeries(englishOnlyMedia.id)
    }

    val storedEpisodes = MediaContentRepository.getEpisodesForSeries(media.id)
    // A series or short drama with zero or one stored episode counts as incomplete and triggers a
    // detail fetch.
    val needsEpisodeHydration = (media.isSeries || media.isShortDrama) && storedEpisodes.size <= 1

    if (media.playbackSources.isNotEmpty() && !needsEpisodeHydration && !TitleTranslationService.containsCjk(media.synopsis)) {
        return media to storedEpisodes
    }

    val (detailedMedia, detailedEpisodes) = HongniuApiService.fetchDetailByProviderId(media.providerId)
    // When the fetch yields no media, the stored episodes are kept and nothing is written back.
    if (detailedMedia == null) {
        return MediaContentRepository.ensureEnglishTitleAndSynopsis(media) to storedEpisodes
    }

    // A TMDB-matched title always stays; otherwise the fetched title wins unless the stored title
    // has no CJK and the fetched one does.
    val preferredTitle = if (media.tmdbMatchStatus == TmdbMatchStatus.MATCHED) {
        media.title
    } else {
        when {
            TitleTranslationService.containsCjk(media.title) -> detailedMedia.title
            !TitleTranslationService.containsCjk(detailedMedia.title) -> detailedMedia.title
            else -> media.title
        }
    }
    val preferredSynopsis = when {
        // A stored non-CJK synopsis of 24 or more characters is kept, while a 20-character one
        // gives way to any non-blank fetched synopsis.
        !TitleTranslationService.containsCjk(media.synopsis) && media.synopsis.length >= 24 -> media.synopsis
        detailedMedia.synopsis.isNotBlank() -> detailedMedia.synopsis
        else -> media.synopsis
    }

    val englishTitle = if (TitleTranslationService.containsCjk(preferredTitle)) {
        TitleTranslationService.translateTitleToEnglish(preferredTitle)
    } else {
        preferredTitle
    }
    val englishSynopsis = if (TitleTranslationService.containsCjk(preferredSynopsis)) {
        TitleTranslationService.translateSynopsisToEnglish(preferredSynopsis)
    } else {
        preferredSynopsis
    }

    val mergedEpisodes = if (detailedEpisodes.isNotEmpty()) {
        detailedEpisodes.map { it.copy(seriesId = media.id) }
    } else {
        storedEpisodes
    }
    // Fields start from the fetched record, and the stored id, non-blank stored metadata and a
    // positive tmdbId override them; for example, a movie with 3 merged episodes becomes "series".
    val mergedMedia = detailedMedia.copy(
        id = media.id,
        title = englishTitle,
        synopsis = englishSynopsis,
        originalTitle = media.originalTitle.ifBlank { detailedMedia.originalTitle.ifBlank { detailedMedia.title } },
        tmdbId = if (media.tmdbId > 0L) media.tmdbId else detailedMedia.tmdbId,
        tmdbUrl = media.tmdbUrl.ifBlank { detailedMedia.tmdbUrl },
        tmdbMatchStatus = if (media.tmdbMatchStatus == TmdbMatchStatus.MATCHED) media.tmdbMatchStatus else detailedMedia.tmdbMatchStatus,
        // Prefer the richer of the stored and the fetched cast lists.
        cast = MediaContentRepository.preferRicherCast(media.cast, detailedMedia.cast),
        director = media.director.ifBlank { detailedMedia.director },
        productionCountries = media.productionCountries.ifEmpty { detailedMedia.productionCountries },
        playbackSources = detailedMedia.playbackSources.ifEmpty { media.playbackSources },
        type = if (media.isSeries || mergedEpisodes.size > 1) "series" else media.type
    )
    // An empty episode list is sent as an empty map rather than as an entry with no episodes.
    MediaContentRepository.mergeProviderRecordsSafely(
        items = listOf(mergedMedia),
        episodesBySeriesId = if (mergedEpisodes.isNotEmpty()) mapOf(mergedMedia.id to mergedEpisodes) else emptyMap()
    )
    return mergedMedia to mergedEpisodes
}
