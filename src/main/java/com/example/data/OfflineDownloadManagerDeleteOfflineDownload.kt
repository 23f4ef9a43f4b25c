/*
 * Removes one offline download completely: it stops any running job, deletes its files and
 * database row, and clears every in-memory tracking entry for the id. When a context is given, it
 * also cancels the download's notification and resyncs the foreground service state.
 */
package com.example.data

import android.content.Context
import com.example.data.local.NeliMediaDao
import kotlinx.coroutines.Job

internal suspend fun OfflineDownloadManager.deleteOfflineDownloadInternal(id: String, dao: NeliMediaDao, appContext: Context?) {
    pausedByUserIds.remove(id)
    val job = activeDownloadJobs.remove(id)
    if (job != null) {
        job.cancel()
    }
    recentlyCompletedTimestamps.remove(id)

    val record = dao.getDownloadById(id)
    if (record != null) {
        deleteOfflineFilesOnDisk(record.localFilePath, id, appContext)
    } else if (appContext != null) {
        deleteOfflineFilesOnDisk("", id, appContext)
    }

    dao.deleteDownloadById(id)

    activeDownloadIds.remove(id)
    removeActiveEntity(id)
    removeActiveTitle(id)
    clearProgress(id)

    if (appContext != null) {
        cancelDownloadNotification(appContext.applicationContext, id)
        syncForegroundServiceState(appContext.applicationContext)
    }
}
