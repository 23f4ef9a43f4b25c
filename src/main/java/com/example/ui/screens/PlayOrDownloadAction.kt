/*
 * Click handler for a media item's main button: it plays a download when the item is marked
 * downloaded, and otherwise starts a quick download.
 */
package com.example.ui.screens

import com.example.data.local.DownloadedItemEntity
import com.example.model.MediaContent

internal class PlayOrDownloadAction(
    private val isAlreadyDownloaded: Boolean,
    private val downloads: List<DownloadedItemEntity>,
    private val onPlayDownloaded: (DownloadedItemEntity) -> Unit,
    private val onPlayQuickMediaOffline: (MediaContent) -> Unit,
    private val media: MediaContent,
    private val isCurrentlyDownloading: Boolean,
    private val onStartQuickDownload: (MediaContent) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isAlreadyDownloaded) {
            // Matches by media id; if several entries share the id, the first one wins.
            val downloaded = downloads.firstOrNull { it.id == media.id }
            if (downloaded != null) {
                onPlayDownloaded(downloaded)
                return
            }

            // Not found in the downloads list: play the media offline directly.
            onPlayQuickMediaOffline(media)
            return
        }

        // While a download is running a click does nothing, so repeated taps never start a second
        // download.
        if (!isCurrentlyDownloading) {
            onStartQuickDownload(media)
        }
    }
}
