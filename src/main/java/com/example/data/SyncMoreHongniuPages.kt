/*
 * Pulls up to a bounded batch of further Hongniu pages under catalogSyncMutex, merging each page
 * and recording its metrics. It then translates new CJK titles and reports the final Hongniu count
 * through HongniuApiService sync progress. The syncing flag set at the start is cleared on both
 * success and failure.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Fetches further Hongniu catalog pages after the last fetched one and merges them into the catalog. */
suspend fun MediaContentRepository.syncMoreHongniuPages(
    pagesToFetch: Int,
    pageSize: Int
): Result<Int> = withContext(Dispatchers.IO) {
    catalogSyncMutex.withLock {
        try {
            HongniuApiService.updateSyncProgress(isSyncing = true)
            val currentMetrics = HongniuApiService.pipelineMetrics.value
            // A lastPageFetched of 7 gives page 8; 0 or a negative value gives page 1.
            val startPage = (currentMetrics.lastPageFetched + 1).coerceAtLeast(1)
            // Falls back to 1199 pages when the API has not reported a page count yet.
            val targetPages = currentMetrics.apiPageCount.takeIf { it > 0 } ?: 1199
            var totalAdded = 0

            // The batch is clamped to 1..20, so 0 becomes 1 and 50 becomes 20. With startPage 8
            // and targetPages 10, pages 8–10 are fetched and the loop stops at 11.
            val syncBatch = pagesToFetch.coerceIn(1, 20)

            for (offset in 0 until syncBatch) {
                val currentPage = startPage + offset
                if (currentPage > targetPages) break

                val batch = HongniuApiService.fetchCatalogPage(
                    typeId = null,
                    page = currentPage,
                    pageSize = pageSize,
                    forceRefresh = false
                )

                // A failed page records metrics with empty counts and its explicit page number,
                // then the loop moves to the next page instead of aborting the batch.
                if (batch.errorMessage.isNotBlank()) {
                    recordPageMetricsLocked(batch, MediaContentRepository.MergeCounts(), "all", currentPage)
                    continue
                }

                val mergeCounts = mergeProviderRecordsSafely(batch.items, batch.episodesBySeriesId)
                recordPageMetricsLocked(batch, mergeCounts, "all")
                // The total counts updated records as well as new ones.
                totalAdded += mergeCounts.savedNew + mergeCounts.updated

                // An empty page means there is nothing more to fetch.
                if (batch.items.isEmpty() && batch.rawReceivedCount == 0) {
                    break
                }
            }

            translateCatalogCjkTitlesToEnglish()

            val finalHongniuCount = _mediaCatalog.value.count { it.providerName == "hongniu" }
            HongniuApiService.updateSyncProgress(
                isSyncing = false,
                importedCount = finalHongniuCount,
                error = ""
            )
            Result.success(totalAdded)
        } catch (e: Exception) {
            // Clears the syncing flag here as well, so an exception does not leave it set to true.
            HongniuApiService.updateSyncProgress(
                isSyncing = false,
                error = e.localizedMessage ?: "Sync error"
            )
            Result.failure(e)
        }
    }
}
