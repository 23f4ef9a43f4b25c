/*
 * Marks a download as paused after an error, choosing a resume percentage from the state on disk,
 * the caller's value and the stored row.
 */
package com.example.data

import android.content.Context

import com.example.data.local.NeliMediaDao

import java.util.Locale

/** Persists paused state on the download row and posts a banner message. */
internal suspend fun pauseDownloadAndNotify(
    dao: NeliMediaDao,
    id: String,
    appContext: Context,
    currentPct: Int?
) {
    // If there is no row, nothing is written or announced.
    val current = dao.getDownloadById(id) ?: return
    val (diskPct, diskBytes) = OfflineDownloadManager.inspectPartialDownloadState(
        appContext, id, currentPct ?: current.progressPercent
    )
    // Takes the highest of the three values and keeps it in 1..99. For example, disk 35, caller
    // null and row 40 gives 40, and 100 becomes 99.
    val resumePct = maxOf(
        diskPct,
        currentPct ?: 1,
        current.progressPercent
    ).coerceIn(1, 99)
    // For example, 5242880 bytes formats as " (5.0 MB saved)".
    val sizeHint = if (diskBytes > 0L) {
        " (%.1f MB saved)".format(Locale.US, diskBytes / (1024.0 * 1024.0))
    } else {
        ""
    }
    dao.upsertDownload(
        current.copy(
            downloadStatus = "PAUSED_ERROR",
            progressPercent = resumePct,
            downloadErrorMessage = "Paused at $resumePct%$sizeHint • Tap Resume"
        )
    )
    OfflineDownloadManager._downloadBannerMessage.value =
        "Paused \"${current.title}\" at $resumePct%. Tap Resume anytime."
}
