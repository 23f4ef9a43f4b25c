/*
 * One offline download as stored in the local database: what was downloaded, where its file is,
 * and how far the download got.
 */
package com.example.data.local

/**
 * downloadStatus is "DOWNLOADING", "PAUSED_ERROR" or "COMPLETED", as the callers compare it;
 * quality is the label of the DownloadQualityOption chosen (blank when none was).
 */
data class DownloadedItemEntity(
    val id: String = "",
    val mediaId: String = "",
    val title: String = "",
    val type: String = "",
    val genre: String = "",
    val duration: String = "",
    val posterUrl: String = "",
    val streamUrl: String = "",
    val localFilePath: String = "",
    val downloadStatus: String = "DOWNLOADING",
    val progressPercent: Int = 0,
    val fileSizeLabel: String = "",
    val downloadErrorMessage: String = "",
    val downloadedAt: Long = System.currentTimeMillis(),
    val quality: String = ""
)
