/*
 * Retries the catalog pages recorded as failed, one at a time, while holding catalogSyncMutex.
 * Each page that loads is merged into the catalog and its metrics are recorded. Sync-progress
 * updates mark the start and end of the run.
 */
package com.example.data

import kotlinx.coroutines.sync.withLock

/** Re-fetches the pages recorded as failed in the pipeline metrics. Returns 0 when there are none. */
internal suspend fun MediaContentRepository.retryFailedHongniuPages(): Result<Int> = catalogSyncMutex.withLock {
    // toList takes a copy, so the loop walks a fixed list even if the metrics change during the
    // retry.
    val pages = HongniuApiService.pipelineMetrics.value.failedPages.toList()
    // With nothing to retry, this returns before any sync-progress update.
    if (pages.isEmpty()) return@withLock Result.success(0)

    HongniuApiService.updateSyncProgress(isSyncing = true)
    try {
        var imported = 0

        for (pageNum in pages) {
            val pageResult = HongniuApiService.fetchCatalogPage(
                searchKeyword = null,
                page = pageNum,
                pageSize = 100,
                forceRefresh = true
            )
            // A page that fails again is skipped and adds nothing to the count.
            if (pageResult.errorMessage.isNotBlank()) continue
            val pageStats = mergeProviderRecordsSafely(
                pageResult.items,
                pageResult.episodesBySeriesId
            )
            recordPageMetricsLocked(pageResult, pageStats, stage = "retry_failed")
            // For example, 3 new records plus 2 updated ones add 5.
            imported += pageStats.savedNew + pageStats.updated
        }

        HongniuApiService.updateSyncProgress(
            isSyncing = false,
            importedCount = _mediaCatalog.value.count { it.providerName == "hongniu" },
            error = ""
        )
        Result.success(imported)
    } catch (e: Exception) {
        HongniuApiService.updateSyncProgress(isSyncing = false, error = e.localizedMessage ?: "Retry failed")
        Result.failure(e)
    }
}
