/*
 * The app-update popup drawn over the home page: it starts the update check once, and while
 * NeliAppUpdateManager shows its popup it offers the new version's notes and an in-app download
 * with its progress; an optional update can be put off. The APK's link can be copied, and the
 * release page opened in the browser.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import com.example.data.NeliAppUpdateManager

@Composable
fun NeliHomepageAutoUpdatePopupDialog() {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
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
                Row {
                    TextButton(
                        onClick = { clipboard.setText(AnnotatedString(NeliAppUpdateManager.resolveDirectApkBinaryUrl(release.apkDownloadUrl, release.tagName))) },
                        modifier = Modifier.testTag("app_update_copy_link"),
                        content = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$935641027`
                    )
                    TextButton(
                        onClick = {
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.apkDownloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        },
                        modifier = Modifier.testTag("app_update_github_release"),
                        content = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$534926778`
                    )
                }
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
