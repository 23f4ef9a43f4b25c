/*
 * In-app updates. The release on offer comes from the cloud config (the Realtime Database listener
 * and the web backend's app config, both through applyCloudUpdateInfo); checkForUpdates asks the
 * backend again. A newer release than the installed version opens the update popup; its APK is
 * downloaded into the cache with progress (DownloadApkWithProgress.kt), checked to be a real APK,
 * and handed to the system installer.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.example.BuildConfig
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

object NeliAppUpdateManager {
    data class ReleaseInfo(
        val tagName: String = "",
        val latestVersion: String = "",
        val apkDownloadUrl: String = "",
        val publishedAt: String = "",
        val releaseNotes: String = "",
        val isMandatory: Boolean = false
    ) {
        /** True when the offered version is above the installed one, part by part (2.10 > 2.9). */
        fun isNewUpdateAvailable(): Boolean {
            if (latestVersion.isBlank()) return false
            val offered = latestVersion.trim().trimStart('v', 'V').split('.').map { it.toIntOrNull() ?: 0 }
            val installed = BuildConfig.VERSION_NAME.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(offered.size, installed.size)) {
                val difference = offered.getOrElse(i) { 0 } - installed.getOrElse(i) { 0 }
                if (difference != 0) return difference > 0
            }
            return false
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var downloadJob: Job? = null

    internal val _releaseInfo = MutableStateFlow(ReleaseInfo())
    val releaseInfo: StateFlow<ReleaseInfo> = _releaseInfo.asStateFlow()
    private val _isUpdatePopupVisible = MutableStateFlow(false)
    val isUpdatePopupVisible: StateFlow<Boolean> = _isUpdatePopupVisible.asStateFlow()

    internal val _inAppDownloadProgress = MutableStateFlow<Float?>(null)
    val inAppDownloadProgress: StateFlow<Float?> = _inAppDownloadProgress.asStateFlow()
    internal val _inAppDownloadBytesInfo = MutableStateFlow("")
    val inAppDownloadBytesInfo: StateFlow<String> = _inAppDownloadBytesInfo.asStateFlow()
    internal val _inAppDownloadStageLabel = MutableStateFlow("")
    val inAppDownloadStageLabel: StateFlow<String> = _inAppDownloadStageLabel.asStateFlow()
    internal val _apkDownloadStatusMessage = MutableStateFlow("")
    val apkDownloadStatusMessage: StateFlow<String> = _apkDownloadStatusMessage.asStateFlow()
    internal val _isInAppDownloadComplete = MutableStateFlow(false)
    val isInAppDownloadComplete: StateFlow<Boolean> = _isInAppDownloadComplete.asStateFlow()

    internal val apkDownloadClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    @Volatile var downloadedApkFile: File? = null

    /** Checks the cloud config for a release at start. */
    fun initialize(context: Context) {
        val appCtx = context.applicationContext
        scope.launch { runCatching { checkForUpdates(appCtx, false) } }
    }

    suspend fun checkForUpdates(context: Context, force: Boolean) {
        NeliWebBackendClient.initializeAndSync(context, forceRefresh = force)
    }

    fun applyCloudUpdateInfo(latestVersion: String, apkDownloadUrl: String, updateNotes: String, mandatoryUpdate: Boolean) {
        val version = latestVersion.trim().trimStart('v', 'V')
        val info = ReleaseInfo(
            tagName = "v$version",
            latestVersion = version,
            apkDownloadUrl = apkDownloadUrl.trim(),
            releaseNotes = updateNotes,
            isMandatory = mandatoryUpdate
        )
        _releaseInfo.value = info
        if (info.isNewUpdateAvailable()) _isUpdatePopupVisible.value = true
    }

    fun openInAppUpdatePopupFromHeader() {
        _isUpdatePopupVisible.value = true
    }

    /** "Update Sasa": downloads the offered APK once at a time, then opens the installer. */
    fun startInAppUpdateDownload(context: Context) {
        if (downloadJob?.isActive == true) return
        val info = _releaseInfo.value
        val cleanTag = info.tagName.ifBlank { "v" + BuildConfig.VERSION_NAME }
        _isInAppDownloadComplete.value = false
        _apkDownloadStatusMessage.value = ""
        _inAppDownloadProgress.value = 0.03f
        downloadJob = scope.launch {
            downloadApkWithProgress(context.applicationContext, cleanTag, resolveDirectApkBinaryUrl(info.apkDownloadUrl, cleanTag), context)
        }
    }

    fun formatMegabytes(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))

    /** A ZIP (PK header) of at least minBytes that holds an AndroidManifest.xml. */
    fun isValidApkZipFile(file: File, minBytes: Long): Boolean {
        if (!file.isFile || file.length() < minBytes) return false
        val header = file.inputStream().use { input -> ByteArray(4).also { input.read(it) } }
        if (!header.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))) return false
        return runCatching { ZipFile(file).use { it.getEntry("AndroidManifest.xml") != null } }.getOrDefault(false)
    }

    /** A GitHub release page (…/releases/tag/v2.6 or …/releases/latest) becomes its APK asset's URL. */
    fun resolveDirectApkBinaryUrl(url: String, tag: String): String {
        val trimmed = url.trim()
        val page = Regex("^(https://github\\.com/[^/]+/[^/]+)/releases(?:/tag/([^/?#]+)|/latest)?/?$").find(trimmed) ?: return trimmed
        return "${page.groupValues[1]}/releases/download/${page.groupValues[2].ifBlank { tag }}/Nelitv.apk"
    }

    fun buildReleaseFingerprint(tag: String, publishedAt: String, apkUrl: String): String = "$tag|$publishedAt|$apkUrl"
}

/** Opens the system installer on the downloaded APK, or first the "install unknown apps" setting. */
internal fun showInstallPrompt(context: Context) {
    val apk = NeliAppUpdateManager.downloadedApkFile ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
