package com.example.ui

import com.example.data.OfflineDownloadManager
import com.example.data.local.DownloadedItemEntity

internal fun mergeDownloads(
    roomFiltered: List<DownloadedItemEntity>,
    downloadingEntities: Map<String, DownloadedItemEntity>,
    downloadingProgress: Map<String, Int>
): List<DownloadedItemEntity> {
    val merged = mutableMapOf<String, DownloadedItemEntity>()
    downloadingEntities.values
        .filter { it.downloadStatus != "COMPLETED" }
        .forEach { entity ->
            val pct = (downloadingProgress[entity.id] ?: entity.progressPercent).coerceIn(1, 99)
            merged[entity.id] = entity.copy(progressPercent = pct)
        }
    roomFiltered.forEach { item ->
        when {
            item.downloadStatus == "COMPLETED" && item.localFilePath.isNotBlank() -> {
                merged[item.id] = item.copy(downloadStatus = "COMPLETED", progressPercent = 100)
            }
            merged.containsKey(item.id) -> Unit
            OfflineDownloadManager.isCurrentlyDownloading(item.id) -> {
                val pct = (downloadingProgress[item.id] ?: item.progressPercent).coerceIn(1, 99)
                merged[item.id] = item.copy(progressPercent = pct)
            }
            // Not currently downloading here, so a DOWNLOADING row is stale and shown as paused
            item.downloadStatus == "PAUSED_ERROR" ||
                item.downloadStatus == "DOWNLOADING" -> {
                val pct = item.progressPercent.coerceIn(1, 99)
                merged[item.id] = item.copy(
                    progressPercent = pct,
                    downloadStatus = "PAUSED_ERROR",
                    fileSizeLabel = when {
                        item.fileSizeLabel.contains("Resume", ignoreCase = true) -> item.fileSizeLabel
                        item.fileSizeLabel.contains("Retry", ignoreCase = true) -> item.fileSizeLabel
                        else -> "Paused at $pct% • Tap Resume to continue"
                    }
                )
            }
        }
    }
    return merged.values.sortedWith(NeliViewModelDownloadsByDateDesc())
}
