/*
 * Click handler that opens a series folder by storing its folderKey in the shared opened-folder
 * state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenSeriesFolderAction(
    private val folder: DownloadedSeriesFolder,
    private val openedSeriesFolderKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openedSeriesFolderKey.value = folder.folderKey
    }
}
