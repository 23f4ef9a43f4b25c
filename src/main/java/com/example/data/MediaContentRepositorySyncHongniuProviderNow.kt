/*
 * Runs a full provider catalog sync while holding catalogSyncMutex, so it never overlaps the
 * recent-updates sync. It rotates the movie order, merges the initial catalog, and sets
 * hasSyncedInitialCatalog when any "hongniu" item is present. It then translates CJK titles and
 * runs TMDB enrichment when an API key resolves.
 */
package com.example.data

import kotlinx.coroutines.sync.withLock

internal suspend fun MediaContentRepository.syncHongniuProviderNow(forceRefresh: Boolean): Result<Int> {
    return catalogSyncMutex.withLock {
        try {
            rotateMovieCatalogOrder()
            val newlyAdded = syncHongniuInitialCatalogLocked(forceRefresh = forceRefresh)
            hasSyncedInitialCatalog = _mediaCatalog.value.any { it.providerName == "hongniu" }
            translateCatalogCjkTitlesToEnglish()
            if (TmdbRepository.resolveTmdbApiKey().isNotBlank()) {
                enrichAllCatalogItemsWithTmdb()
            }
            Result.success(newlyAdded)
        } catch (e: Exception) {
            // Any exception clears the in-progress flag, records the error message and comes back
            // as a failure instead of being thrown.
            HongniuApiService.updateSyncProgress(
                isSyncing = false,
                error = e.localizedMessage ?: "Sync error"
            )
            Result.failure(e)
        }
    }
}
