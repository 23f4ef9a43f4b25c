/*
 * Runs a full catalog sync on the IO dispatcher while holding catalogSyncMutex. It loads the
 * persistent title cache and asset movies, runs the Hongniu initial sync when needed, translates
 * CJK titles, and adds TMDB metadata when a key resolves. It then publishes status flows and
 * starts auto pull. Any exception becomes Result.failure; success carries the final catalog size.
 */
package com.example.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Loads the local catalog, runs the initial Hongniu sync when needed, then fills TMDB metadata. */
suspend fun MediaContentRepository.syncLocalJsonCatalogWithTmdb(
    context: Context,
    forceRefresh: Boolean
): Result<Int> = withContext(Dispatchers.IO) {
    // The same mutex guards syncMoreHongniuPages, so the two syncs never interleave, and the
    // helpers named Locked run only while it is held.
    catalogSyncMutex.withLock {
        try {
            TitleTranslationService.initPersistentCache(context)
            loadSwahiliMoviesFromAssetIfNeeded(context)

            // The initial sync is skipped only when it already ran and Hongniu items are present.
            if (forceRefresh ||
                !hasSyncedInitialCatalog ||
                _mediaCatalog.value.none { it.providerName == "hongniu" }
            ) {
                rotateMovieCatalogOrder()
                syncHongniuInitialCatalogLocked(forceRefresh)
                // The flag comes from the result, so a sync that merged no Hongniu items leaves it
                // false and the next call tries again.
                hasSyncedInitialCatalog = _mediaCatalog.value.any { it.providerName == "hongniu" }
            }

            translateCatalogCjkTitlesToEnglish(context)

            // A blank key skips TMDB enrichment entirely.
            if (TmdbRepository.resolveTmdbApiKey().isNotBlank()) {
                enrichAllCatalogItemsWithTmdb()
            }

            _hasSyncedRealFirebaseMovies.value = _mediaCatalog.value.isNotEmpty()
            _firebaseSyncStatus.value = "Neliplay Catalog \u2022 ${_mediaCatalog.value.size} Titles Ready"
            startContinuousAutoPull(context)
            Result.success(_mediaCatalog.value.size)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
