/*
 * Fetches four TMDB lists on the IO dispatcher and merges them into TmdbRepository's shared
 * spotlight state. Ids from the top-rated list go into their own set, ids from the other three
 * into the trending set, and titles from all four into one normalized title set. Each request
 * fails independently, and the state is replaced only when something was collected.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun refreshTmdbTrendingAndLatest(force: Boolean): Unit = withContext(Dispatchers.IO) {
    // One timestamp serves both the freshness check and the stored fetchedAtMs.
    val now = System.currentTimeMillis()
    val old = TmdbRepository._tmdbTrendingSpotlight.value
    // Keep the cached spotlight while it is younger than six hours and has trending ids.
    if (!force && now - old.fetchedAtMs < 6 * 60 * 60 * 1000 && old.trendingTmdbIds.isNotEmpty()) return@withContext

    val key = TmdbRepository.resolveTmdbApiKey()
    // A blank key leaves the existing spotlight untouched.
    if (key.isBlank()) return@withContext

    val trendingTmdbIds = linkedSetOf<Long>()
    val trendingTitles = linkedSetOf<String>()
    val topRatedTmdbIds = linkedSetOf<Long>()

    // Index 3 marks the top-rated list, so reordering these URLs moves ids between sets.
    listOf(
        "https://api.themoviedb.org/3/trending/movie/week?api_key=$key&language=en-US",
        "https://api.themoviedb.org/3/movie/now_playing?api_key=$key&language=en-US&page=1",
        "https://api.themoviedb.org/3/trending/tv/week?api_key=$key&language=en-US",
        "https://api.themoviedb.org/3/movie/top_rated?api_key=$key&language=en-US&page=1"
    ).forEachIndexed { index, url ->
        val isTopRated = index == 3
        // Any exception, such as malformed JSON, is swallowed and the loop moves to the next URL.
        try {
            val request = Request.Builder().url(url).get().build()
            TmdbRepository.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@forEachIndexed
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@forEachIndexed
                val root = JSONObject(body)
                val results = root.optJSONArray("results") ?: return@forEachIndexed
                for (i in 0 until results.length()) {
                    val item = results.optJSONObject(i) ?: continue
                    // An item with no id falls back to 0 and adds no id, but its titles are still
                    // kept.
                    val id = item.optLong("id", 0L)
                    // Movies use title and TV shows use name.
                    val title = item.optString("title", "").ifBlank { item.optString("name", "") }
                    val originalTitle = item.optString("original_title", "").ifBlank { item.optString("original_name", "") }
                    if (id > 0L) {
                        if (isTopRated) topRatedTmdbIds += id else trendingTmdbIds += id
                    }
                    if (title.isNotBlank()) trendingTitles += TmdbRepository.normalizeForCompare(title)
                    if (originalTitle.isNotBlank()) trendingTitles += TmdbRepository.normalizeForCompare(originalTitle)
                }
            }
        } catch (e: Exception) {
        }
    }

    // If every list fails, the previous spotlight stays in place.
    if (trendingTmdbIds.isNotEmpty() || trendingTitles.isNotEmpty() || topRatedTmdbIds.isNotEmpty()) {
        TmdbRepository._tmdbTrendingSpotlight.value = TmdbRepository.TmdbTrendingSpotlight(
            trendingTmdbIds = trendingTmdbIds,
            trendingTitles = trendingTitles,
            topRatedTmdbIds = topRatedTmdbIds,
            fetchedAtMs = now
        )
    }
}
