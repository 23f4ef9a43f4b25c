/*
 * Builds a TmdbEnrichmentResult for one catalog item in three stages. It first resolves a TMDB id
 * from the stored id, then from an id parsed out of the TMDB URL, then from a confidence-rated
 * search. It then fetches the details JSON and maps it to image URLs, rating, year, runtime,
 * genres, countries, cast, director and seasons, falling back to the media's own poster, backdrop
 * and cast where TMDB has nothing. Both matched and unmatched results are stored in
 * TmdbRepository.enrichmentCache by media id. A failed detail fetch, a credits parse failure or
 * any exception returns null and caches nothing, so a later call tries again.
 */
package com.example.data

import com.example.model.CastMember
import com.example.model.MediaContent
import com.example.model.SeriesSeason
import com.example.model.TmdbMatchStatus
import org.json.JSONObject
import java.util.Locale

/**
 * Enriches catalog media with TMDB details (poster, backdrop, cast, year, duration, etc.) when an API key is available.
 */
internal fun enrichMediaWithTmdb(
        media: MediaContent,
        explicitApiKey: String = "",
        translatedEnglishHint: String = ""
): TmdbEnrichmentResult? {
    val cached = TmdbRepository.enrichmentCache[media.id]
    // A cached entry is reused when it holds a real match, or when no English hint is offered; an
    // unmatched entry plus a new hint falls through so the search can be retried with that hint.
    if (cached != null && (cached.tmdbId > 0 || translatedEnglishHint.isBlank())) return cached
    // Without a key nothing can be fetched, and null here tells the caller there is no enrichment
    // at all, unlike a cached unmatched result.
    if (explicitApiKey.isBlank()) return null

    return try {
        // The URL path decides first and isSeries only breaks the tie: a series whose tmdbUrl
        // contains "/movie/" is looked up as a movie.
        val isSeriesTmdb =
                media.tmdbUrl.contains("/tv/", ignoreCase = true) ||
                        (!media.tmdbUrl.contains("/movie/", ignoreCase = true) && media.isSeries)
        val mediaType = if (isSeriesTmdb) "tv" else "movie"

        var resolvedTmdbId = media.tmdbId.toInt()
        var matchStatus = when {
            resolvedTmdbId > 0 -> TmdbMatchStatus.MATCHED
            else -> TmdbMatchStatus.UNMATCHED
        }

        // A stored id counts as MATCHED outright; the URL is only parsed when that id is zero or
        // negative.
        if (resolvedTmdbId <= 0 && media.tmdbUrl.isNotBlank()) {
            val fromUrl =
                CatalogJsonLoader.extractTmdbIdFromUrl(media.tmdbUrl).toInt()
            if (fromUrl > 0) {
                resolvedTmdbId = fromUrl
                matchStatus = TmdbMatchStatus.MATCHED
            }
        }

        // A search result below MATCHED is cached with tmdbId 0 and the media's own images and
        // cast, so an uncertain guess never pulls in another title's details.
        if (resolvedTmdbId <= 0) {
            val (sid, status) =
                TmdbRepository.searchTmdbIdWithConfidence(
                    media,
                    mediaType,
                    explicitApiKey,
                    translatedEnglishHint
                )
            resolvedTmdbId = sid
            matchStatus = status
            if (resolvedTmdbId <= 0 || matchStatus != TmdbMatchStatus.MATCHED) {
                return TmdbEnrichmentResult(
                    tmdbId = 0,
                    posterUrl = media.posterUrl,
                    backdropUrl = media.backdropUrl,
                    cast = media.cast,
                    matchStatus = matchStatus
                ).also { TmdbRepository.enrichmentCache[media.id] = it }
            }
        }

        var tmdbJson: JSONObject? =
                if (resolvedTmdbId > 0) {
                    TmdbRepository.fetchTmdbDetailsJson(mediaType, resolvedTmdbId, explicitApiKey)
                } else null

        // When details for a stored or URL id cannot be fetched, a fresh search without the hint
        // is tried, and its id is used only if it is confident and differs from the one that just
        // failed.
        if (tmdbJson == null) {
            val (searchId, searchStatus) =
                TmdbRepository.searchTmdbIdWithConfidence(media, mediaType, explicitApiKey)
            if (searchStatus == TmdbMatchStatus.MATCHED &&
                            searchId > 0 &&
                            searchId != resolvedTmdbId
            ) {
                tmdbJson = TmdbRepository.fetchTmdbDetailsJson(mediaType, searchId, explicitApiKey)
                resolvedTmdbId = searchId
            }
        }

        if (tmdbJson == null) return null

        val posterPath = tmdbJson.optString("poster_path", "").trim()
        val backdropPath = tmdbJson.optString("backdrop_path", "").trim()
        val posterUrl =
                if (posterPath.startsWith("/"))
                        "https://image.tmdb.org/t/p/w500" +
                                posterPath
                else media.posterUrl
        val backdropUrl =
                if (backdropPath.startsWith("/"))
                        "https://image.tmdb.org/t/p/w780" + backdropPath
                else media.backdropUrl

        val overview = tmdbJson.optString("overview", "").trim()
        val vote = tmdbJson.optDouble("vote_average", 0.0)
        // Votes of 0.1 or less count as unrated; Locale.US keeps a dot as separator, so 7.46
        // becomes "7.5".
        val ratingText = if (vote > 0.1) String.format(Locale.US, "%.1f", vote) else ""

        val dateStr =
                if (isSeriesTmdb) {
                    tmdbJson.optString("first_air_date", "")
                } else {
                    tmdbJson.optString("release_date", "")
                }
        // Only a four-digit numeric prefix is kept: "2019-05-03" gives "2019", while an empty or
        // malformed date gives "".
        val releaseYear = dateStr.trim().take(4).takeIf { it.length == 4 && it.all { c -> c.isDigit() } }
                        ?: ""

        // For series the first entry of episode_run_time is used, or 0 if the array is absent or
        // empty; runtimeText is left empty for series.
        val runtimeMinutes =
                when {
                    isSeriesTmdb -> {
                        val runtimes = tmdbJson.optJSONArray("episode_run_time")
                        runtimes?.optInt(0, 0) ?: 0
                    }
                    else -> tmdbJson.optInt("runtime", 0)
                }
        val runtimeText =
                if (!isSeriesTmdb) TmdbRepository.formatRuntimeMinutes(runtimeMinutes) else ""

        val genres = mutableListOf<String>()
        val genresArray = tmdbJson.optJSONArray("genres")
        if (genresArray != null) {
            for (i in 0 until genresArray.length()) {
                val name = genresArray.optJSONObject(i)?.optString("name", "")?.trim().orEmpty()
                if (name.isNotBlank()) genres.add(name)
            }
        }

        val countries = mutableListOf<String>()
        val countriesArray = tmdbJson.optJSONArray("production_countries")
        if (countriesArray != null) {
            for (i in 0 until countriesArray.length()) {
                val name = countriesArray.optJSONObject(i)?.optString("name", "")?.trim().orEmpty()
                if (name.isNotBlank()) countries.add(name)
            }
        }

        var cast: List<CastMember> = emptyList()
        var director = ""
        var seasonsList = mutableListOf<SeriesSeason>()

        val creditsObj = tmdbJson.optJSONObject("credits")
        if (creditsObj != null) {
            val parsedCast = runCatching {
                TmdbRepository.parseTmdbCreditsJson(creditsObj.toString())
            }.getOrElse { return null }
            cast = parsedCast
            val crew = creditsObj.optJSONArray("crew")
            if (crew != null) {
                for (i in 0 until crew.length()) {
                    val member = crew.optJSONObject(i) ?: continue
                    val job = member.optString("job", "")
                    // The last Executive Producer seen is kept as director until a Director
                    // appears, which overwrites it and ends the scan.
                    if (job.equals("Director", ignoreCase = true) || job.equals("Executive Producer", ignoreCase = true)) {
                        director = member.optString("name", "").trim()
                        if (job.equals("Director", ignoreCase = true)) break
                    }
                }
            }
        }

        // When few cast members have avatars, merge in aggregate_credits.
        if (cast.count { it.imageUrl.isNotBlank() } < 4) {
            val aggregate = tmdbJson.optJSONObject("aggregate_credits")
            if (aggregate != null) {
                val aggregateCast = runCatching {
                    TmdbRepository.parseTmdbCreditsJson(aggregate.toString())
                }.getOrElse { return null }
                if (aggregateCast.isNotEmpty()) {
                    // The original credits keep their order ahead of aggregate ones; entries
                    // sharing an id keep only the first, and the list is capped at 16.
                    cast = (cast + aggregateCast).distinctBy { it.id }.take(16)
                }
            }
        }

        if (media.isSeries) {
            val seasonsArray = tmdbJson.optJSONArray("seasons")
            if (seasonsArray != null) {
                for (i in 0 until seasonsArray.length()) {
                    val seasonJson = seasonsArray.optJSONObject(i) ?: continue
                    val seasonNumber = seasonJson.optInt("season_number", -1)
                    // Season 0 and entries without a season_number (read as -1) are left out of
                    // the list.
                    if (seasonNumber <= 0) continue
                    val seasonPoster = seasonJson.optString("poster_path", "").trim()
                    val seasonPosterUrl =
                        if (seasonPoster.startsWith("/")) "https://image.tmdb.org/t/p/w500$seasonPoster" else ""
                    seasonsList.add(
                        SeriesSeason(
                            seasonNumber = seasonNumber,
                            name = seasonJson.optString("name", "Season $seasonNumber").ifBlank { "Season $seasonNumber" },
                            episodeCount = seasonJson.optInt("episode_count", 0),
                            airDate = seasonJson.optString("air_date", ""),
                            overview = seasonJson.optString("overview", ""),
                            posterPath = seasonPosterUrl
                        )
                    )
                }
            }
        }

        val resolvedName =
            if (isSeriesTmdb) tmdbJson.optString("name", "").trim()
            else tmdbJson.optString("title", "").trim()

        // coerceAtLeast keeps a negative id from being stored, and the ifBlank/ifEmpty fallbacks
        // keep the catalog's own images and cast when TMDB supplied none.
        TmdbEnrichmentResult(
            tmdbId = resolvedTmdbId.coerceAtLeast(0),
            englishTitle = resolvedName,
            posterUrl = posterUrl.ifBlank { media.posterUrl },
            backdropUrl = backdropUrl.ifBlank { media.backdropUrl },
            cast = cast.ifEmpty { media.cast },
            overview = overview,
            rating = ratingText,
            releaseYear = releaseYear,
            durationLabel = runtimeText,
            runtimeMinutes = runtimeMinutes,
            primaryGenre = genres.firstOrNull().orEmpty(),
            genres = genres,
            productionCountries = countries,
            director = director,
            seasons = seasonsList
        ).also { TmdbRepository.enrichmentCache[media.id] = it }
    } catch (e: Exception) {
        null
    }
}
