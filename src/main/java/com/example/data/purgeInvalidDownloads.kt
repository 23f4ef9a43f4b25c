/*
 * Removes COMPLETED download rows whose files no longer validate on disk, deleting any leftover
 * files first; rows with other statuses are left alone.
 */
package com.example.data

import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliMediaDao

/** Removes completed download records whose files are no longer valid on disk. */
internal suspend fun purgeInvalidDownloads(list: List<DownloadedItemEntity>, dao: NeliMediaDao) {
    // Skips items that are actively downloading or inside the post-completion grace period,
    // checking here and again on the freshly read row.
    list.forEach { item ->
        if (OfflineDownloadManager.isCurrentlyDownloading(item.id) ||
            OfflineDownloadManager.isRecentlyCompletedGracePeriod(item.id)
        ) return@forEach
        val fresh = dao.getDownloadById(item.id) ?: return@forEach
        if (OfflineDownloadManager.isCurrentlyDownloading(fresh.id) ||
            OfflineDownloadManager.isRecentlyCompletedGracePeriod(fresh.id)
        ) return@forEach

        val cachedOk = OfflineDownloadManager.isDownloadFileValidOnDisk(fresh)
        val shouldDelete =
            !cachedOk && fresh.downloadStatus == "COMPLETED"
        if (shouldDelete) {
            // Checks validity once more before deleting, so a file that became valid in the
            // meantime is not removed.
            if (!OfflineDownloadManager.isDownloadFileValidOnDisk(fresh)) {
                OfflineDownloadManager.deleteOfflineFilesOnDisk(fresh.localFilePath, fresh.id, null)
                dao.deleteDownloadById(fresh.id)
            }
        }
    }
}
