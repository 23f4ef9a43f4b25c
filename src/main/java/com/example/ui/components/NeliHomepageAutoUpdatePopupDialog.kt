/*
 * The app-update popup drawn over the home page: it starts the update check once, and while
 * NeliAppUpdateManager shows its popup it offers the new version's notes and an in-app download
 * with its progress; an optional update can be put off.
 */
package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.example.data.NeliAppUpdateManager

@Composable
fun NeliHomepageAutoUpdatePopupDialog() {
    val context = LocalContext.current
    LaunchedEffect(Unit) { initializeAppUpdate(context) }
    val isVisible by NeliAppUpdateManager.isUpdatePopupVisible.collectAsState()
    val release by NeliAppUpdateManager.releaseInfo.collectAsState()
    val progress by NeliAppUpdateManager.inAppDownloadProgress.collectAsState()
    val stage by NeliAppUpdateManager.inAppDownloadStageLabel.collectAsState()
    // "Later" hides the popup for this screen only; the manager shows it again on its next check.
    var isPutOff by remember { mutableStateOf(false) }
    if (!isVisible || isPutOff || !release.isNewUpdateAvailable()) return
    AlertDialog(
        onDismissRequest = { if (!release.isMandatory) isPutOff = true },
        modifier = Modifier.testTag("app_update_popup"),
        title = { Text("New version ${release.latestVersion}") },
        text = {
            Column {
                Text(release.releaseNotes)
                progress?.let {
                    LinearProgressIndicator(progress = { it })
                    Text(stage)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { NeliAppUpdateManager.startInAppUpdateDownload(context) }) { Text("Update") }
        },
        dismissButton = if (release.isMandatory) null else {
            { TextButton(onClick = { isPutOff = true }) { Text("Later") } }
        }
    )
}
