/*
 * Runs an update check, clears the checking flag, then opens the update popup when the fetched
 * release info reports a newer version.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.NeliAppUpdateManager

internal suspend fun checkForAppUpdate(
    context: Context,
    isCheckingUpdate: MutableState<Boolean>
) {
    // Exceptions are swallowed here, so a failed check still clears the flag below.
    runCatching {
        NeliAppUpdateManager.checkForUpdates(context, true)
    }
    isCheckingUpdate.value = false
    if (NeliAppUpdateManager.releaseInfo.value.isNewUpdateAvailable()) {
        NeliAppUpdateManager.openInAppUpdatePopupFromHeader()
    }
}
