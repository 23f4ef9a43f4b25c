/*
 * Fetches one throttled page of up to 100 items updated within the last hours and merges it into
 * the catalog, holding the same catalogSyncMutex as the full sync. Progress is reported through
 * HongniuApiService at the start, at the end with the provider movie count, and on exceptions.
 */
package com.example.data

import kotlinx.coroutines.sync.withLock

internal suspend fun MediaContentRepository.syncHongniuRecentUpdates(hours: Int): Result<Int> {
    return catalogSyncMutex.withLock {
        try {
            HongniuApiService.updateSyncProgress(true)
            val page = HongniuApiService.fetchCatalogPage(
                null,
                page = 1,
                pageSize = 100,
                hoursRecent = hours
            )
            // A page carrying an error message merges nothing and falls back to a default
            // MergeCounts(), but its item ids still go to translation.
            val merge = if (page.errorMessage.isBlank()) {
                mergeProviderRecordsSafely(page.items, page.episodesBySeriesId)
            } else {
                MediaContentRepository.MergeCounts()
            }
            val changedIds = page.items.map { it.id }.toSet()
            translateCatalogCjkTitlesToEnglish(ids = changedIds)
            // pagesDelta is 1 only for an error page and null otherwise.
            recordPageMetricsLocked(page, merge, "recent", pagesDelta = if (page.errorMessage.isNotBlank()) 1 else null)

            val providerMovieCount = _mediaCatalog.value.count { it.providerName == "hongniu" }
            HongniuApiService.updateSyncProgress(
                isSyncing = false,
                importedCount = providerMovieCount,
                error = page.errorMessage
            )
            // Counts new plus updated items, for example 3 new and 5 updated gives 8, and an error
            // page still returns success.
            Result.success(merge.savedNew + merge.updated)
        } catch (e: Exception) {
            HongniuApiService.updateSyncProgress(
                isSyncing = false,
                error = e.localizedMessage ?: "Recent sync error"
            )
            Result.failure(e)
        }
    }
}
