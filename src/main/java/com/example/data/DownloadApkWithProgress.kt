/*
 * Downloads an update package into the app cache by trying a short, ordered list of source URLs
 * until one yields a file that passes validation. Each attempt streams into a ".part" file and
 * publishes throttled progress and text to the shared state holders on NeliAppUpdateManager. Only
 * after the check passes is the part file moved to its final name. On success it saves the pending
 * tag and a release fingerprint in private preferences, then switches to the main thread to show
 * the install prompt; on failure it resets the progress state and sets a status message.
 */
package com.example.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun downloadApkWithProgress(
    appContext: Context,
    cleanTag: String,
    directApkUrl: String,
    context: Context
) {
    val destinationFile = File(appContext.cacheDir, "Nelitv-update.apk")
    // Writing to a separate part file means a partial or rejected body never sits under the final
    // name.
    val tempFile = File(appContext.cacheDir, "Nelitv-update.apk.part")
    try {
        // Order sets priority: the given URL first, then the resolved live release URL when it
        // differs, then a fixed fallback. distinct() drops repeats, for example when the resolved
        // live URL equals the direct one.
        val urlCandidates = buildList {
            add(directApkUrl)
            val liveApkUrl = NeliAppUpdateManager._releaseInfo.value.apkDownloadUrl.trim()
            if (liveApkUrl.isNotBlank() && liveApkUrl != directApkUrl) {
                add(NeliAppUpdateManager.resolveDirectApkBinaryUrl(liveApkUrl, cleanTag))
            }
            if ("https://github.com/example-owner/Nelitv/releases/download/v2.5/Nelitv.apk" != directApkUrl) {
                add("https://github.com/example-owner/Nelitv/releases/download/v2.5/Nelitv.apk")
            }
        }.distinct()

        var downloaded = false
        // Holds only the most recent attempt's failure reason, which is shown to the user if every
        // candidate fails.
        var lastError = "Imeshindwa kupakua faili la sasisho."

        for (url in urlCandidates) {
            try {
                // Clears leftovers from an earlier attempt so bytes from two sources never mix.
                if (tempFile.exists()) tempFile.delete()
                NeliAppUpdateManager._inAppDownloadStageLabel.value = "Inapakua sasisho ndani ya app..."
                
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "NeliTV-Android-Updater/2.5")
                    .header("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
                    .get()
                    .build()

                NeliAppUpdateManager.apkDownloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        lastError = "Seva imerudisha kosa (${response.code})."
                        // Leaving the use block with downloaded still false makes the loop move on
                        // to the next candidate.
                        return@use
                    }
                    val body = response.body ?: run {
                        lastError = "Faili la sasisho halikupatikana."
                        return@use
                    }
                    val contentType = (response.header("Content-Type") ?: "").lowercase()
                    // Rejects HTML responses, such as error or landing pages, before any bytes are
                    // written.
                    if (contentType.contains("text/html")) {
                        lastError = "Linki haikurudisha faili halisi la APK."
                        return@use
                    }
                    
                    // This is -1 when the server sends no length, which selects the estimated
                    // branch below.
                    val totalBytes = body.contentLength()
                    body.byteStream().use { input ->
                        FileOutputStream(tempFile).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var downloadedBytes = 0L
                            var bytesRead: Int
                            // Starting at zero makes the first chunk always publish progress;
                            // after that, updates come at least 120 ms apart.
                            var lastProgressEmitTime = 0L
                            
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead.toLong()
                                val now = System.currentTimeMillis()
                                if (now - lastProgressEmitTime >= 120L) {
                                    if (totalBytes > 0) {
                                        // For example, 5 MB of 10 MB gives 0.5. The clamp keeps
                                        // the bar between 0.03 and 0.96, so the later 0.98 and 1.0
                                        // steps stay ahead of it.
                                        val progressVal = (downloadedBytes.toFloat() / totalBytes).coerceIn(0.03f, 0.96f)
                                        NeliAppUpdateManager._inAppDownloadProgress.value = progressVal
                                        NeliAppUpdateManager._inAppDownloadBytesInfo.value = "${NeliAppUpdateManager.formatMegabytes(downloadedBytes)} / ${NeliAppUpdateManager.formatMegabytes(totalBytes)}"
                                    } else {
                                        // Estimated progress when the size is unknown
                                        val fallbackProgress = (downloadedBytes.toFloat() / (45f * 1024f * 1024f) + 0.15f).coerceIn(0.15f, 0.92f)
                                        // Without a known length, progress is estimated against 45
                                        // MiB plus 0.15: 9 MiB gives 0.35, and the 0.92 cap is
                                        // reached at about 34.65 MiB.
                                        NeliAppUpdateManager._inAppDownloadProgress.value = fallbackProgress
                                        NeliAppUpdateManager._inAppDownloadBytesInfo.value = NeliAppUpdateManager.formatMegabytes(downloadedBytes)
                                    }
                                    lastProgressEmitTime = now
                                }
                            }
                            output.flush()
                        }
                    }
                    
                    NeliAppUpdateManager._inAppDownloadStageLabel.value = "Inachakata na kuhakiki APK..."
                    NeliAppUpdateManager._inAppDownloadProgress.value = 0.98f
                    // Validation runs on the part file; a rejected file is removed and the next
                    // candidate is tried.
                    if (!NeliAppUpdateManager.isValidApkZipFile(tempFile, 102400L)) {
                        tempFile.delete()
                        lastError = "Faili lililopakuliwa si APK halali. Inajaribu chanzo kingine..."
                        return@use
                    }
                    // Removes the old file first so the rename does not run into an existing
                    // target.
                    if (destinationFile.exists()) destinationFile.delete()
                    // If the rename fails, copying and then deleting the part file reaches the
                    // same end state.
                    if (!tempFile.renameTo(destinationFile)) {
                        tempFile.copyTo(destinationFile, overwrite = true)
                        tempFile.delete()
                    }
                    NeliAppUpdateManager.downloadedApkFile = destinationFile
                    downloaded = true
                }
                // Stops at the first successful source; otherwise the loop continues with the next
                // URL.
                if (downloaded) break
            } catch (innerErr: Exception) {
                // A network or I/O error ends only this attempt: its message is recorded and the
                // next URL is tried.
                lastError = "Hitilafu ya mtandao wakati wa kupakua: ${innerErr.message ?: "Jaribu tena"}"
            }
        }

        // Also checks that the file exists, so a set flag with a missing file still counts as
        // failure.
        if (!downloaded || !destinationFile.exists()) {
            NeliAppUpdateManager._inAppDownloadProgress.value = null
            NeliAppUpdateManager._isInAppDownloadComplete.value = false
            NeliAppUpdateManager._inAppDownloadStageLabel.value = ""
            NeliAppUpdateManager._inAppDownloadBytesInfo.value = ""
            // Progress and labels are cleared so the UI leaves the download view, and the message
            // asks the user to retry.
            NeliAppUpdateManager._apkDownloadStatusMessage.value = "$lastError Hakikisha mtandao wako uko sawa kisha bonyeza Update Sasa tena."
            return
        }

        NeliAppUpdateManager._inAppDownloadProgress.value = 1.0f
        NeliAppUpdateManager._isInAppDownloadComplete.value = true
        NeliAppUpdateManager._inAppDownloadStageLabel.value = "Upakuaji umekamilika! Tayari kusakinisha"
        NeliAppUpdateManager._inAppDownloadBytesInfo.value = NeliAppUpdateManager.formatMegabytes(destinationFile.length())
        NeliAppUpdateManager._apkDownloadStatusMessage.value = "Nelitv $cleanTag imepakuliwa ndani ya app! Inafungua kisakinishi (Installer)..."

        val fingerprint = NeliAppUpdateManager.buildReleaseFingerprint(
            cleanTag,
            NeliAppUpdateManager._releaseInfo.value.publishedAt,
            directApkUrl
        )
        try {
            // Preference errors are swallowed so they cannot block the install prompt.
            appContext.getSharedPreferences("neli_app_update_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_update_tag", cleanTag)
                .putString("pending_update_fingerprint", fingerprint)
                .apply()
        } catch (ignored: Exception) {
        }
        
        // Continue with the installer on the main thread
        withContext(Dispatchers.Main) {
            // UI work has to run on the main thread, so the suspend function switches dispatcher
            // here.
            showInstallPrompt(context)
        }
    } catch (error: Exception) {
        // Handles errors raised outside the per-URL loop; removes any part file and resets the
        // same state as the failure path above.
        if (tempFile.exists()) tempFile.delete()
        NeliAppUpdateManager._inAppDownloadProgress.value = null
        NeliAppUpdateManager._isInAppDownloadComplete.value = false
        NeliAppUpdateManager._inAppDownloadStageLabel.value = ""
        NeliAppUpdateManager._inAppDownloadBytesInfo.value = ""
        NeliAppUpdateManager._apkDownloadStatusMessage.value =
            "Hitilafu ya kupakua sasisho: ${error.message ?: "Jaribu tena ndani ya app"}"
    }
}
