/*
 * Runs enrichAllCatalogItemsWithTmdb under catalogSyncMutex so concurrent syncs cannot overlap,
 * then returns the catalog size.
 */
package com.example.data

import kotlinx.coroutines.sync.withLock

internal suspend fun MediaContentRepository.syncFromFirebaseEndpoint(): Result<Int> {
    return catalogSyncMutex.withLock {
        try {
            enrichAllCatalogItemsWithTmdb()
            _hasSyncedRealFirebaseMovies.value = true
            _firebaseSyncStatus.value = "Neliplay Catalog • ${_mediaCatalog.value.size} Titles Ready"
            Result.success(_mediaCatalog.value.size)
        } catch (err: Exception) {
            // On failure the synced flag stays unchanged and the status omits the title count.
            _firebaseSyncStatus.value = "Neliplay Catalog Ready"
            Result.failure(err)
        }
    }
}
