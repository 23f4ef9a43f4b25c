package com.example.data

import com.example.model.EpisodeItem
import com.example.model.MediaContent

internal suspend fun fetchDetailByProviderId(
    providerVodId: String,
    forceRefresh: Boolean
): Pair<MediaContent?, List<EpisodeItem>> {
    val cleanId = providerVodId.removePrefix("hn_").trim()
    if (cleanId.isBlank()) return Pair(null, emptyList())

    val params = mapOf("ac" to "detail", "ids" to cleanId)
    val cacheKey = "vod_detail_$cleanId"
    val page = HongniuApiService.fetchWithFailover(params, cacheKey, forceRefresh)
    val movie = page.items.firstOrNull()
    val episodes = movie?.let { page.episodesBySeriesId[it.id] }.orEmpty()
    return Pair(movie, episodes)
}
