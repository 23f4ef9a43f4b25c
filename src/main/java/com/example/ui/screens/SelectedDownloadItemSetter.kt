/*
 * Callback that stores the given download as the selected options item, so Compose readers of that
 * state recompose.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.local.DownloadedItemEntity

private class SelectedDownloadItemSetter(
    private val selectedOptionsDownloadItem: MutableState<DownloadedItemEntity?>,
) : (DownloadedItemEntity) -> Unit {
    override fun invoke(it: DownloadedItemEntity) {
        selectedOptionsDownloadItem.value = it
    }
}
