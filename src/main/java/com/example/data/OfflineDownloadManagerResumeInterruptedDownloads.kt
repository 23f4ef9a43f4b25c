/*
 * Re-enqueues background downloads that were interrupted by scanning one snapshot of every stored
 * download. An item qualifies if it is PAUSED_ERROR, or is DOWNLOADING but fails the on-disk file
 * check, and it also has a non-blank stream URL.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.local.NeliMediaDao
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

suspend fun resumeInterruptedDownloads(dao: NeliMediaDao, appContext: Context) {
    try {
        // first() takes only the current list rather than collecting later emissions.
        val all = dao.getAllDownloads().first()
        all.forEach { item ->
            // Skip downloads the user paused deliberately or that are already running
            if (item.id in OfflineDownloadManager.pausedByUserIds || OfflineDownloadManager.isCurrentlyDownloading(item.id)) return@forEach

            val statusValid = item.downloadStatus == "PAUSED_ERROR" ||
                    (item.downloadStatus == "DOWNLOADING" && !OfflineDownloadManager.isDownloadFileValidOnDisk(item))

            if (statusValid && item.streamUrl.isNotBlank()) {
                try {
                    OfflineDownloadManager.enqueueBackgroundDownload(appContext, dao, item)
                } catch (e: Exception) {
                    Log.w("ResumeDownloads", "Could not re-enqueue download ${item.id}", e)
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ResumeDownloads", "Could not resume interrupted downloads", e)
    }
}
