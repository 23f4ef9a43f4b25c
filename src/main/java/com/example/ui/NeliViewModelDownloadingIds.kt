package com.example.ui

import com.example.data.OfflineDownloadManager
import com.example.data.local.DownloadedItemEntity

/** IDs with session progress that are still downloading and have no finished row. */
internal fun downloadingIds(
    roomFiltered: List<DownloadedItemEntity>,
    downloadingProgress: Map<String, Int>
): Set<String> {
    val withFile =
        roomFiltered
            .filter { it.downloadStatus == "COMPLETED" || it.progressPercent >= 100 }
            .map { it.id }
            .toSet()
    return downloadingProgress.keys.filter { id ->
        id !in withFile && OfflineDownloadManager.isCurrentlyDownloading(id)
    }.toSet()
}
