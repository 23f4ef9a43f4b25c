/*
 * The label inside a quick-download row's button, drawn by DownloadButtonLabel: play once
 * downloaded, the percentage while the download runs, otherwise download.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.QuickDownloadLabel(isDownloaded: Boolean, isDownloading: Boolean, progress: Int) =
    with(DownloadButtonLabel(isDownloaded, isDownloading, progress)) { invoke() }
