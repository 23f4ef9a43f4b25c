/*
 * Copies one downloaded movie to phone storage and drives the save progress UI through Compose
 * state. run suspends during the copy while it updates the percent and byte counts. Afterwards it
 * clears the saving flag, shows a toast for the result and resets the options selection.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.OfflineDownloadManager
import com.example.data.local.DownloadedItemEntity

internal class SaveToPhoneTask(
    private val context: Context,
    private val targetItem: DownloadedItemEntity,
    private val saveToPhonePercent: MutableState<Int?>,
    private val saveToPhoneCopiedBytes: MutableState<Long>,
    private val saveToPhoneTotalBytes: MutableState<Long>,
    private val isSavingToPhone: MutableState<Boolean>,
    private val selectedOptionsDownloadItem: MutableState<DownloadedItemEntity?>,
) {
    suspend fun run() {
        val result = OfflineDownloadManager.saveDownloadedMovieToPhone(
            context = context,
            item = targetItem,
            onProgress = { percent, copied, total ->
                saveToPhonePercent.value = percent
                saveToPhoneCopiedBytes.value = copied
                saveToPhoneTotalBytes.value = total
            },
        )
        isSavingToPhone.value = false

        // Each result case maps to its own message, and Failed shows the manager's reason text
        // unchanged.
        val messageText = when (result) {
            is OfflineDownloadManager.SaveToPhoneResult.Saved ->
                "Saved to phone: ${result.folderPath}"

            is OfflineDownloadManager.SaveToPhoneResult.AlreadyExists ->
                "Already saved in ${result.folderPath}"

            is OfflineDownloadManager.SaveToPhoneResult.Failed ->
                result.reason
        }
        Toast.makeText(context, messageText, Toast.LENGTH_LONG).show()
        // Cleared last, after the toast, so readers of the selection see no item once the save has
        // finished.
        selectedOptionsDownloadItem.value = null
    }
}
