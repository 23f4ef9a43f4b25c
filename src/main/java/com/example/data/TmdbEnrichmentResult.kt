/*
 * Immutable bundle of metadata tied to a TMDB id: titles, artwork URLs, cast, ratings, genres,
 * seasons and a match status.
 */
package com.example.data

import com.example.model.CastMember
import com.example.model.SeriesSeason
import com.example.model.TmdbMatchStatus

/**
 * Only tmdbId, posterUrl, backdropUrl and cast are required; other fields default to empty text,
 * empty lists, zero or MATCHED.
 */
data class TmdbEnrichmentResult(
    val tmdbId: Int,
    val englishTitle: String = "",
    val posterUrl: String,
    val backdropUrl: String,
    val cast: List<CastMember>,
    val overview: String = "",
    val rating: String = "",
    val releaseYear: String = "",
    val durationLabel: String = "",
    val runtimeMinutes: Int = 0,
    val primaryGenre: String = "",
    val genres: List<String> = emptyList(),
    val productionCountries: List<String> = emptyList(),
    val director: String = "",
    val seasons: List<SeriesSeason> = emptyList(),
    val matchStatus: TmdbMatchStatus = TmdbMatchStatus.MATCHED
)
