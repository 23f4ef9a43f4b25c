/*
 * Row variant of the same click handler: it records this folder's key as the opened one and
 * overwrites any earlier key.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenSeriesFolderRowAction(
    private val folder: DownloadedSeriesFolder,
    private val openedSeriesFolderKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openedSeriesFolderKey.value = folder.folderKey
    }
}
