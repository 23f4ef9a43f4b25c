/*
 * Fetches five Firestore collections at once and returns the count from parseFirestoreCollections
 * wrapped in a Result. Each fetch is an async child of one supervisorScope, so the function returns
 * only after every child has finished. That includes the singular-adult fetch, even when its data
 * goes unused.
 */
package com.example.data

import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

internal suspend fun MediaContentRepository.syncFromCloudFirestore(projectId: String, apiKey: String): Result<Int> {
    return supervisorScope {
        try {
            val url = "https://firestore.googleapis.com/v1/projects/$projectId/databases/(default)/documents"
            // Every fetcher receives the same base URL and key suffix; for project id "demo" the
            // base is .../v1/projects/demo/databases/(default)/documents, and an empty apiKey
            // yields an empty suffix.
            val keyQuery = if (apiKey.isNotEmpty()) "&key=$apiKey" else ""

            // All collections are fetched in parallel
            val moviesDeferred = async { fetchMoviesDeferred(url, keyQuery) }
            val seriesDeferred = async { fetchSeriesDeferred(url, keyQuery) }
            val adultsDeferred = async { fetchAdultsDeferred(url, keyQuery) }
            val singleAdultsDeferred = async { fetchAdultSingularDeferred(url, keyQuery) }
            val episodesDeferred = async { fetchEpisodesDeferred(url, keyQuery) }

            val moviesData = moviesDeferred.await()
            val seriesData = seriesDeferred.await()
            val episodesData = episodesDeferred.await()
            val adultsData = adultsDeferred.await()
            // The singular adult collection is only used when the plural one yields nothing
            val singleAdults = adultsData ?: singleAdultsDeferred.await()

            Result.success(
                parseFirestoreCollections(
                    moviesData,
                    seriesData,
                    episodesData,
                    null,
                    singleAdults
                )
            )
        } catch (e: Exception) {
            // Exceptions thrown inside the try, including those surfacing from await, become a
            // failed Result.
            Result.failure(e)
        }
    }
}
