/*
 * Fetches per-episode metadata for one TV season from the TMDB v3 API and returns it keyed by
 * episode number. A successful, non-empty result is cached in TmdbRepository.seasonEpisodesCache
 * under a key such as "123_s2". An empty result is not cached, so failures are retried on the next
 * call. Invalid ids, a blank key, a non-success HTTP status or any exception give an empty map.
 */
package com.example.data

import org.json.JSONObject
import okhttp3.Request

internal fun fetchSeasonEpisodesMetadata(
        tmdbTvId: Long,
        seasonNumber: Int,
        explicitApiKey: String = ""
): Map<Int, TmdbSeasonEpisodeMeta> {
    if (tmdbTvId <= 0 || seasonNumber <= 0) return emptyMap()
    if (explicitApiKey.isBlank()) return emptyMap()

    val cacheKey = "${tmdbTvId}_s$seasonNumber"
    TmdbRepository.seasonEpisodesCache[cacheKey]?.let { return it }

    val episodesMap = mutableMapOf<Int, TmdbSeasonEpisodeMeta>()

    return try {
        val url = "https://api.themoviedb.org/3/tv/$tmdbTvId/season/$seasonNumber?api_key=$explicitApiKey"
        val request = Request.Builder().url(url).get().build()
        TmdbRepository.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use
            val json = response.body?.string().orEmpty()
            val root = JSONObject(json)
            val episodesArray = root.optJSONArray("episodes")
            if (episodesArray != null) {
                for (index in 0 until episodesArray.length()) {
                    val ep = episodesArray.optJSONObject(index) ?: continue
                    // A missing episode_number falls back to position plus one; a repeated number
                    // overwrites the earlier entry.
                    val epNum = ep.optInt("episode_number", index + 1)
                    val rawStill = ep.optString("still_path", "").trim()
                    val name = ep.optString("name", "Episode $epNum").trim().ifBlank { "Episode $epNum" }
                    val overview = ep.optString("overview", "").trim()
                    val stillUrl = if (rawStill.startsWith("/")) "https://image.tmdb.org/t/p/w500$rawStill" else ""
                    // An episode without a runtime is given 45 minutes, and any value below 1 is
                    // raised to 1.
                    val runtime = ep.optInt("runtime", 45).coerceAtLeast(1)
                    val airDate = ep.optString("air_date", "").trim()
                    
                    episodesMap[epNum] = TmdbSeasonEpisodeMeta(
                        episodeNumber = epNum,
                        name = name,
                        overview = overview,
                        stillUrl = stillUrl,
                        runtime = runtime,
                        airDate = airDate
                    )
                }
            }
        }
        if (episodesMap.isNotEmpty()) {
            TmdbRepository.seasonEpisodesCache[cacheKey] = episodesMap
        }
        episodesMap
    } catch (e: Exception) {
        emptyMap()
    }
}
