/*
 * Records a queued download, then runs it once a shared multi-download permit is free.
 */
package com.example.data

import android.content.Context

import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliMediaDao

import kotlinx.coroutines.sync.withPermit

internal suspend fun runQueuedBackgroundDownload(
    dao: NeliMediaDao,
    queuedEntity: DownloadedItemEntity,
    appContext: Context
) {
    // A failed upsert is ignored so the download still proceeds.
    try {
        dao.upsertDownload(queuedEntity)
    } catch (_: Exception) {}

    // The permit is released when downloadMediaOffline returns or throws.
    OfflineDownloadManager.multiDownloadSemaphore.withPermit {
        OfflineDownloadManager.downloadMediaOffline(
            appContext,
            dao,
            queuedEntity,
            true
        )
    }
}
