/*
 * Same callback shape as SelectedDownloadItemSetter: it writes the given download into the shared
 * options-selection state and replaces any previous item.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.local.DownloadedItemEntity

internal class OptionsDownloadItemSetter(
    private val selectedOptionsDownloadItem: MutableState<DownloadedItemEntity?>,
) : (DownloadedItemEntity) -> Unit {
    override fun invoke(it: DownloadedItemEntity) {
        selectedOptionsDownloadItem.value = it
    }
}
