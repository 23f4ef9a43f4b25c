/*
 * Stores a download's updated row unless the row already in the database is completed, then
 * resyncs the foreground service state.
 */
package com.example.data

import android.content.Context
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliMediaDao

internal suspend fun reportProgressUpdate(
    dao: NeliMediaDao,
    initialEntity: DownloadedItemEntity,
    updatedEntity: DownloadedItemEntity,
    appContext: Context
) {
    try {
        val currentInDb = dao.getDownloadById(initialEntity.id)
        // Never overwrite a download that has already completed
        if (currentInDb?.downloadStatus != "COMPLETED") {
            dao.upsertDownload(updatedEntity)
        }
    } catch (e: Exception) {}
    // Runs even when the read or upsert throws, because the catch above discards the exception.
    OfflineDownloadManager.syncForegroundServiceState(appContext)
}
