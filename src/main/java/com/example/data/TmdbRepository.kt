/*
 * TMDB access for the catalogue: the API key, the search that matches a title to a TMDB id, the
 * details and credits calls, the caches that EnrichMediaWithTmdb.kt and
 * FetchSeasonEpisodesMetadata.kt fill, the trending spotlight RefreshTmdbTrendingAndLatest.kt
 * publishes, and the enrichment of a title and its episodes from those results.
 */
package com.example.data

import com.example.BuildConfig
import com.example.model.CastMember
import com.example.model.EpisodeItem
import com.example.model.MediaContent
import com.example.model.TmdbMatchStatus
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object TmdbRepository {
    private const val API_BASE = "https://api.themoviedb.org/3"

    data class TmdbTrendingSpotlight(
        val trendingTmdbIds: Set<Long> = emptySet(),
        val trendingTitles: Set<String> = emptySet(),
        val topRatedTmdbIds: Set<Long> = emptySet(),
        val fetchedAtMs: Long = 0L
    )

    internal val _tmdbTrendingSpotlight = MutableStateFlow(TmdbTrendingSpotlight())

    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    internal val enrichmentCache = ConcurrentHashMap<String, TmdbEnrichmentResult>()
    internal val seasonEpisodesCache = ConcurrentHashMap<String, Map<Int, TmdbSeasonEpisodeMeta>>()

    // The build carries a "YOUR_..." placeholder until a real key is configured; that is no key.
    fun resolveTmdbApiKey(): String =
        BuildConfig.TMDB_API_KEY.trim().takeUnless { it.startsWith("YOUR_") }.orEmpty()

    /** The title with TMDB's artwork, cast and facts laid over it; unchanged when TMDB has no match. */
    suspend fun enrichMediaContent(media: MediaContent, apiKey: String = resolveTmdbApiKey()): MediaContent =
        withContext(Dispatchers.IO) {
            val result = enrichMediaWithTmdb(media, apiKey) ?: return@withContext media
            if (result.tmdbId <= 0) return@withContext media.copy(tmdbMatchStatus = result.matchStatus)
            media.copy(
                tmdbId = result.tmdbId.toLong(),
                tmdbUrl = media.tmdbUrl.ifBlank {
                    "https://www.themoviedb.org/${if (media.isSeries) "tv" else "movie"}/${result.tmdbId}"
                },
                tmdbMatchStatus = TmdbMatchStatus.MATCHED,
                // A provider title still in Chinese gives way to TMDB's English one.
                title = if (TitleTranslationService.containsCjk(media.title)) result.englishTitle.ifBlank { media.title } else media.title,
                posterUrl = result.posterUrl,
                backdropUrl = result.backdropUrl,
                cast = result.cast,
                synopsis = if (media.synopsis.isBlank() || TitleTranslationService.containsCjk(media.synopsis)) {
                    result.overview.ifBlank { media.synopsis }
                } else {
                    media.synopsis
                },
                rating = result.rating.ifBlank { media.rating },
                releaseYear = result.releaseYear.ifBlank { media.releaseYear },
                duration = result.durationLabel.ifBlank { media.duration },
                director = result.director.ifBlank { media.director },
                productionCountries = result.productionCountries.ifEmpty { media.productionCountries },
                seasons = result.seasons.ifEmpty { media.seasons }
            )
        }

    /** The episodes with TMDB's names, overviews, stills and runtimes, season by season. */
    fun enrichSeriesEpisodes(series: MediaContent, episodes: List<EpisodeItem>): List<EpisodeItem> {
        val key = resolveTmdbApiKey()
        val seasons = HashMap<Int, Map<Int, TmdbSeasonEpisodeMeta>>()
        return episodes.map { episode ->
            val meta = seasons.getOrPut(episode.seasonNumber) {
                fetchSeasonEpisodesMetadata(series.tmdbId, episode.seasonNumber, key)
            }[episode.episodeNumber] ?: return@map episode
            episode.copy(
                title = meta.name,
                description = meta.overview.ifBlank { episode.description },
                thumbnailUrl = meta.stillUrl.ifBlank { episode.thumbnailUrl },
                runtime = meta.runtime
            )
        }
    }

    /**
     * Searches TMDB by the English hint or the title. A result whose title or original title is
     * the same words is MATCHED when its year agrees (or the title has none), MANUAL_REVIEW when
     * only the words agree; no such result gives (0, UNMATCHED).
     */
    fun searchTmdbIdWithConfidence(
        media: MediaContent,
        mediaType: String,
        apiKey: String,
        englishHint: String = ""
    ): Pair<Int, TmdbMatchStatus> {
        val query = englishHint.ifBlank { media.title }.trim()
        if (query.isBlank() || apiKey.isBlank()) return 0 to TmdbMatchStatus.UNMATCHED
        val root = getJson(
            "$API_BASE/search/$mediaType?api_key=$apiKey&query=${URLEncoder.encode(query, "UTF-8")}"
        ) ?: return 0 to TmdbMatchStatus.UNMATCHED
        val wanted = setOf(normalizeForCompare(query), normalizeForCompare(media.title), normalizeForCompare(media.originalTitle))
            .filter { it.isNotBlank() }
        val results = root.optJSONArray("results") ?: return 0 to TmdbMatchStatus.UNMATCHED
        val sameName = (0 until results.length()).mapNotNull { results.optJSONObject(it) }.filter { item ->
            listOf("title", "original_title", "name", "original_name").any { normalizeForCompare(item.optString(it, "")) in wanted }
        }
        val year = media.releaseYear.take(4)
        val sameYear = sameName.firstOrNull { item ->
            year.isBlank() || item.optString("release_date", item.optString("first_air_date", "")).startsWith(year)
        }
        return when {
            sameYear != null -> sameYear.optInt("id", 0) to TmdbMatchStatus.MATCHED
            sameName.isNotEmpty() -> sameName.first().optInt("id", 0) to TmdbMatchStatus.MANUAL_REVIEW
            else -> 0 to TmdbMatchStatus.UNMATCHED
        }
    }

    /** The movie or show with its credits and aggregate credits, or null when TMDB does not answer. */
    fun fetchTmdbDetailsJson(mediaType: String, tmdbId: Int, apiKey: String): JSONObject? =
        getJson("$API_BASE/$mediaType/$tmdbId?api_key=$apiKey&append_to_response=credits,aggregate_credits")

    /** The cast of a credits (or aggregate credits) object, in billing order. */
    fun parseTmdbCreditsJson(json: String): List<CastMember> {
        val cast = JSONObject(json).optJSONArray("cast") ?: return emptyList()
        return (0 until cast.length()).mapNotNull { cast.optJSONObject(it) }.map { person ->
            // Aggregate credits name the character under roles.
            val role = person.optString("character", "").ifBlank {
                person.optJSONArray("roles")?.optJSONObject(0)?.optString("character", "").orEmpty()
            }
            val profile = person.optString("profile_path", "")
            CastMember(
                id = "tmdb_${person.optLong("id")}",
                name = person.optString("name", ""),
                role = role,
                imageUrl = if (profile.startsWith("/")) "https://image.tmdb.org/t/p/w185$profile" else ""
            )
        }
    }

    fun formatRuntimeMinutes(min: Int): String = when {
        min <= 0 -> ""
        min < 60 -> "${min}m"
        else -> "${min / 60}h ${min % 60}m"
    }

    /** Lowercase letters and digits only, so "Ocean-Line!" and "ocean line" compare equal. */
    fun normalizeForCompare(title: String): String =
        title.lowercase(Locale.US).filter { it.isLetterOrDigit() }

    /** Score added for a title TMDB lists as trending or now playing, and for a top-rated one. */
    fun tmdbLatestAndTrendingBoost(media: MediaContent, spotlight: TmdbTrendingSpotlight): Int {
        val trending = media.tmdbId in spotlight.trendingTmdbIds ||
            normalizeForCompare(media.title) in spotlight.trendingTitles ||
            normalizeForCompare(media.originalTitle) in spotlight.trendingTitles
        return (if (trending) 30 else 0) + (if (media.tmdbId in spotlight.topRatedTmdbIds) 20 else 0)
    }

    /** Score of a title in a precomputed table keyed by title id or normalized title. */
    fun tmdbLatestAndTrendingBoost(media: MediaContent, spotlight: Map<String, Int>): Int =
        spotlight[media.id] ?: spotlight[normalizeForCompare(media.title)] ?: 0

    private fun getJson(url: String): JSONObject? = runCatching {
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (response.isSuccessful) JSONObject(response.body?.string().orEmpty()) else null
        }
    }.getOrNull()
}
