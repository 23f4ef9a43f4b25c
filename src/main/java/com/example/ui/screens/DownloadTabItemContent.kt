/*
 * Bridges a lazy list's per-index item callback to DownloadItemRowCard, giving every row the same
 * progress map, downloading set and action callbacks. A row's options action writes the chosen
 * item into the shared mutable state, where other code reading that state can pick it up.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.local.DownloadedItemEntity

/** Renders one row of the downloads list for the given index. */
internal class DownloadTabItemContent(
    private val items: List<DownloadedItemEntity>,
    private val downloadProgress: Map<String, Int>,
    private val downloadingIds: Set<String>,
    private val onPlayDownloaded: (DownloadedItemEntity) -> Unit,
    private val onPauseDownload: (String) -> Unit,
    private val onRetryDownload: (DownloadedItemEntity) -> Unit,
    private val onCancelDownload: (String) -> Unit,
    private val onDeleteDownload: (String) -> Unit,
    private val selectedOptionsDownloadItemDelegate: MutableState<DownloadedItemEntity?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Line breaks become spaces, so "Live\nSet" is shown as "Live Set".
        val cleanTitle = item.title.replace("\n", " ")
        // Album art is always null here, and the remembered options lambda stays the same instance
        // across recompositions of this row.
        DownloadItemRowCard(
            item = item,
            cleanTitle = cleanTitle,
            albumArtUrl = null,
            downloadProgress = downloadProgress,
            downloadingIds = downloadingIds,
            onPlayDownloaded = onPlayDownloaded,
            onPauseDownload = onPauseDownload,
            onRetryDownload = onRetryDownload,
            onCancelDownload = onCancelDownload,
            onDeleteDownload = onDeleteDownload,
            onShowOptions = remember { OptionsDownloadItemSetter(selectedOptionsDownloadItemDelegate) },
        )
    }
}
