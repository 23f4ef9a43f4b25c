/*
 * Offline downloads: fetches a title's stream (one progressive file, or an HLS playlist and its
 * segments) over HTTP into the app's storage under offline_downloads/{id}, records progress in
 * the downloads table, and hands finished items to the player as local files. Downloads run in
 * the manager's own scope, a few at a time, while OfflineDownloadService keeps the process in the
 * foreground; a pause or a failure leaves a PAUSED_ERROR row that a later enqueue resumes from the
 * bytes already on disk.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import com.example.ai.loadDownloadedEntities
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliMediaDao
import com.example.model.LiveChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object OfflineDownloadManager {

    sealed class SaveToPhoneResult {
        data class Saved(val folderPath: String, val fileName: String) : SaveToPhoneResult()
        data class AlreadyExists(val folderPath: String, val fileName: String) : SaveToPhoneResult()
        data class Failed(val reason: String) : SaveToPhoneResult()
    }

    data class SeriesExportSummary(
        val folderPath: String,
        val exportedCount: Int,
        val alreadyExistedCount: Int,
        val failedCount: Int
    )

    data class DownloadCompletedPopupEvent(val title: String, val sizeLabel: String, val timestamp: Long)

    /** One line of a media playlist: a tag copied into the local playlist, or a segment to fetch. */
    sealed class HlsPlaylistEntry {
        data class Tag(val line: String) : HlsPlaylistEntry()
        data class MediaSegmentTask(val segmentIndex: Int, val absSegUrl: String, val localSegName: String) : HlsPlaylistEntry()
    }

    private const val HLS_PLAYLIST_NAME = "index.m3u8"

    // Rows purged as invalid right after they completed would lose a download whose file is
    // still being flushed, so purging leaves them alone for this long.
    private const val COMPLETED_GRACE_MS = 15_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    // At most two titles transfer at once; further queued downloads wait for a permit.
    internal val multiDownloadSemaphore = Semaphore(2)

    internal val activeDownloadJobs = ConcurrentHashMap<String, Job>()
    internal val activeDownloadIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val pausedByUserIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val recentlyCompletedTimestamps = ConcurrentHashMap<String, Long>()
    internal val activeTitles = ConcurrentHashMap<String, String>()
    private val foregroundServiceStarted = AtomicBoolean(false)

    private val _activeEntities = MutableStateFlow<Map<String, DownloadedItemEntity>>(emptyMap())
    val activeEntities: StateFlow<Map<String, DownloadedItemEntity>> = _activeEntities.asStateFlow()

    private val _downloadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Int>> = _downloadProgress.asStateFlow()

    private val _downloadCompletedPopup = MutableStateFlow<DownloadCompletedPopupEvent?>(null)
    val downloadCompletedPopup: StateFlow<DownloadCompletedPopupEvent?> = _downloadCompletedPopup.asStateFlow()

    internal val _downloadBannerMessage = MutableStateFlow<String?>(null)
    val downloadBannerMessage: StateFlow<String?> = _downloadBannerMessage.asStateFlow()

    fun dismissCompletedPopup() {
        _downloadCompletedPopup.value = null
    }

    fun isCurrentlyDownloading(id: String): Boolean = id in activeDownloadIds

    fun isRecentlyCompletedGracePeriod(id: String): Boolean =
        recentlyCompletedTimestamps[id]?.let { System.currentTimeMillis() - it < COMPLETED_GRACE_MS } ?: false

    internal fun removeActiveEntity(id: String) = _activeEntities.update { it - id }

    internal fun removeActiveTitle(id: String) {
        activeTitles.remove(id)
    }

    internal fun clearProgress(id: String) = _downloadProgress.update { it - id }

    private fun downloadDir(context: Context, id: String): File =
        File(context.filesDir, "offline_downloads/" + id.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    private fun isHlsUrl(url: String): Boolean = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    /** A finished file, or a playlist whose every segment is on disk. */
    fun isDownloadFileValidOnDisk(item: DownloadedItemEntity): Boolean {
        val file = File(item.localFilePath)
        if (item.localFilePath.isBlank() || !file.isFile || file.length() == 0L) return false
        if (!file.name.endsWith(".m3u8", ignoreCase = true)) return true
        return file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .all { File(file.parentFile, it).let { seg -> seg.isFile && seg.length() > 0L } }
    }

    /** Deletes the item's folder; without a context it is found from the stored file path. */
    fun deleteOfflineFilesOnDisk(localFilePath: String, id: String, appContext: Context?) {
        if (localFilePath.isNotBlank()) {
            val file = File(localFilePath)
            val parent = file.parentFile
            if (parent != null && parent.parentFile?.name == "offline_downloads") parent.deleteRecursively() else file.delete()
        }
        if (appContext != null) downloadDir(appContext, id).deleteRecursively()
    }

    /**
     * The percentage and bytes a paused download keeps on disk: an HLS bundle counts the segments
     * its local playlist lists, a progressive file only knows its bytes and keeps fallbackPct.
     */
    fun inspectPartialDownloadState(appContext: Context, id: String, fallbackPct: Int): Pair<Int, Long> {
        val dir = downloadDir(appContext, id)
        val bytes = dir.listFiles().orEmpty().filter { it.isFile && !it.name.endsWith(".m3u8") }.sumOf { it.length() }
        val playlist = File(dir, HLS_PLAYLIST_NAME)
        val segments = if (playlist.isFile) playlist.readLines().filter { it.isNotBlank() && !it.startsWith("#") } else emptyList()
        val pct = if (segments.isEmpty()) fallbackPct else segments.count { File(dir, it.trim()).length() > 0L } * 99 / segments.size
        return pct to bytes
    }

    /**
     * Queues a download (new, resumed or retried) behind the shared permits. A user pause cancels
     * the job and a failure ends it; both leave a PAUSED_ERROR row through pauseDownloadAndNotify.
     * A delete also cancels it, but has already cleared the pause mark and removed the row.
     */
    fun enqueueBackgroundDownload(appContext: Context, dao: NeliMediaDao, item: DownloadedItemEntity) {
        val id = item.id
        if (!activeDownloadIds.add(id)) return
        pausedByUserIds.remove(id)
        val queued = item.copy(downloadStatus = "DOWNLOADING", downloadErrorMessage = "")
        activeTitles[id] = item.title
        _activeEntities.update { it + (id to queued) }
        // Started lazily so the job is registered before it can finish and unregister itself.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                runQueuedBackgroundDownload(dao, queued, appContext)
            } catch (e: Throwable) {
                if (e !is CancellationException || id in pausedByUserIds) {
                    withContext(NonCancellable) { pauseDownloadAndNotify(dao, id, appContext, _downloadProgress.value[id]) }
                }
            } finally {
                activeDownloadJobs.remove(id)
                activeDownloadIds.remove(id)
                removeActiveEntity(id)
                removeActiveTitle(id)
                clearProgress(id)
                syncForegroundServiceState(appContext)
            }
        }
        activeDownloadJobs[id] = job
        syncForegroundServiceState(appContext)
        job.start()
    }

    /** Stops a running or queued download; its job stores the paused state as it ends. */
    fun pauseDownload(id: String) {
        pausedByUserIds.add(id)
        activeDownloadJobs[id]?.cancel()
    }

    /**
     * After a restart: completed rows whose files are gone are removed, and downloads cut off while
     * running are queued again.
     */
    suspend fun recoverDownloadsAfterRestart(appContext: Context, dao: NeliMediaDao) {
        purgeInvalidDownloads(loadDownloadedEntities(dao), dao)
        resumeInterruptedDownloads(dao, appContext)
    }

    /**
     * Fetches the item's stream into its folder and stores the COMPLETED row; it throws when the
     * transfer fails. A background download also posts a notification when it is done.
     */
    suspend fun downloadMediaOffline(appContext: Context, dao: NeliMediaDao, entity: DownloadedItemEntity, isBackground: Boolean) {
        val dir = downloadDir(appContext, entity.id).apply { mkdirs() }
        val localFile = if (isHlsUrl(entity.streamUrl)) {
            downloadHlsBundle(appContext, dao, entity, dir)
        } else {
            downloadProgressiveFile(appContext, dao, entity, dir)
        }
        val sizeLabel = Formatter.formatFileSize(appContext, inspectPartialDownloadState(appContext, entity.id, 100).second)
        recentlyCompletedTimestamps[entity.id] = System.currentTimeMillis()
        dao.upsertDownload(
            entity.copy(
                localFilePath = localFile.absolutePath,
                downloadStatus = "COMPLETED",
                progressPercent = 100,
                fileSizeLabel = sizeLabel,
                downloadErrorMessage = ""
            )
        )
        _downloadCompletedPopup.value = DownloadCompletedPopupEvent(entity.title, sizeLabel, System.currentTimeMillis())
        if (isBackground) OfflineDownloadService.notifyDownloadCompleted(appContext, entity.id, entity.title, sizeLabel)
    }

    /** Continues a partial file with a byte range; a server that ignores the range starts it over. */
    private suspend fun downloadProgressiveFile(appContext: Context, dao: NeliMediaDao, entity: DownloadedItemEntity, dir: File): File {
        val ext = entity.streamUrl.substringBefore('?').substringAfterLast('.', "").lowercase()
            .takeIf { it in setOf("mp4", "mkv", "ts", "webm") } ?: "mp4"
        val out = File(dir, "video.$ext")
        val have = if (out.isFile) out.length() else 0L
        val request = Request.Builder().url(entity.streamUrl)
            .apply { if (have > 0L) header("Range", "bytes=$have-") }
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Download failed: empty response")
            var written = if (response.code == 206) have else 0L
            val total = body.contentLength().let { if (it >= 0L) it + written else 0L }
            var lastPct = 0
            var lastReportMs = 0L
            FileOutputStream(out, response.code == 206).use { sink ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        written += read
                        coroutineContext.ensureActive()
                        val pct = if (total > 0L) (written * 99 / total).toInt().coerceIn(1, 99) else 1
                        val now = System.currentTimeMillis()
                        if (pct > lastPct || now - lastReportMs >= 600L) {
                            lastPct = pct
                            lastReportMs = now
                            reportProgressUpdate(appContext, dao, entity, "", pct, written, total)
                        }
                    }
                }
            }
        }
        return out
    }

    /**
     * Writes the local playlist first (so a paused bundle can be measured), then fetches every
     * segment; a master playlist is followed to the variant of the chosen quality.
     */
    private suspend fun downloadHlsBundle(appContext: Context, dao: NeliMediaDao, entity: DownloadedItemEntity, dir: File): File {
        var playlistUrl = entity.streamUrl
        var lines = fetchText(playlistUrl)
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            val variant = chooseVariant(lines, entity.quality)
            playlistUrl = resolveUrl(playlistUrl, variant)
            lines = fetchText(playlistUrl)
        }
        var index = 0
        // A tag's URI (an init section, a key) is fetched as well and named in the local playlist.
        val uriAttribute = Regex("URI=\"([^\"]+)\"")
        val tagFiles = mutableListOf<HlsPlaylistEntry.MediaSegmentTask>()
        val entries = lines.filter { it.isNotBlank() }.map { line ->
            val uri = if (line.startsWith("#")) uriAttribute.find(line)?.groupValues?.get(1) else null
            val absUri = uri?.let { playlistUrl.toHttpUrl().resolve(it)?.toString() }
            when {
                !line.startsWith("#") -> HlsPlaylistEntry.MediaSegmentTask(index, resolveUrl(playlistUrl, line), "seg_%05d.ts".format(index++))
                absUri == null -> HlsPlaylistEntry.Tag(line)
                else -> {
                    val file = HlsPlaylistEntry.MediaSegmentTask(index, absUri, "uri_%05d".format(index++)).also { tagFiles += it }
                    HlsPlaylistEntry.Tag(line.replace("URI=\"$uri\"", "URI=\"${file.localSegName}\""))
                }
            }
        }
        val playlist = File(dir, HLS_PLAYLIST_NAME)
        playlist.writeText(entries.joinToString("\n", postfix = "\n") {
            when (it) {
                is HlsPlaylistEntry.Tag -> it.line
                is HlsPlaylistEntry.MediaSegmentTask -> it.localSegName
            }
        })
        val tasks = entries.filterIsInstance<HlsPlaylistEntry.MediaSegmentTask>() + tagFiles
        val succeeded = ConcurrentHashMap.newKeySet<Int>()
        coroutineScope {
            awaitHlsSegmentDownloads(
                this, tasks, Semaphore(4), dir, AtomicInteger(), AtomicLong(), succeeded, tasks.size,
                Ref.IntRef(), Ref.LongRef(), Mutex(), appContext, dao, entity
            )
        }
        if (succeeded.size < tasks.size) throw IOException("${tasks.size - succeeded.size} of ${tasks.size} segments failed")
        return playlist
    }

    /**
     * The variant of a master playlist for a quality label ("720p HD"): the tallest RESOLUTION not
     * above its height, else (no quality, or every variant taller) the first variant listed.
     */
    private fun chooseVariant(master: List<String>, quality: String): String {
        val variants = master.indices.filter { master[it].startsWith("#EXT-X-STREAM-INF") }.map { i ->
            val height = Regex("RESOLUTION=\\d+x(\\d+)").find(master[i])?.groupValues?.get(1)?.toInt() ?: 0
            height to master.drop(i + 1).first { it.isNotBlank() && !it.startsWith("#") }
        }
        val wanted = quality.takeWhile(Char::isDigit).toIntOrNull() ?: return variants.first().second
        return variants.filter { it.first <= wanted }.maxByOrNull { it.first }?.second ?: variants.first().second
    }

    private fun fetchText(url: String): List<String> =
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Playlist failed: HTTP ${response.code}")
            response.body?.string().orEmpty().lines().map { it.trim() }
        }

    private fun resolveUrl(base: String, ref: String): String = base.toHttpUrl().resolve(ref)?.toString() ?: ref

    /** Fetches one file with three tries; returns the bytes written, or 0 when every try failed. */
    internal suspend fun downloadBinarySegmentWithRetry(url: String, out: File): Long {
        repeat(3) { attempt ->
            try {
                httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.byteStream()?.use { input -> out.outputStream().use { input.copyTo(it) } }
                        return out.length()
                    }
                }
            } catch (e: IOException) {
                out.delete()
            }
            delay(500L * (attempt + 1))
        }
        return 0L
    }

    /** Records a running download's progress in memory and, unless it already completed, in its row. */
    internal suspend fun reportProgressUpdate(
        appContext: Context,
        dao: NeliMediaDao,
        initialEntity: DownloadedItemEntity,
        localPath: String,
        pct: Int,
        downloadedBytes: Long,
        totalBytes: Long
    ) {
        val sizeLabel = Formatter.formatFileSize(appContext, downloadedBytes) +
            if (totalBytes > 0L) " / " + Formatter.formatFileSize(appContext, totalBytes) else ""
        val updated = initialEntity.copy(
            downloadStatus = "DOWNLOADING",
            progressPercent = pct,
            localFilePath = localPath,
            fileSizeLabel = sizeLabel,
            downloadErrorMessage = ""
        )
        _downloadProgress.update { it + (initialEntity.id to pct) }
        _activeEntities.update { it + (initialEntity.id to updated) }
        com.example.data.reportProgressUpdate(dao, initialEntity, updated, appContext)
    }

    /** Keeps the foreground service running, with fresh progress, while any download is active. */
    fun syncForegroundServiceState(context: Context) {
        val intent = Intent(context, OfflineDownloadService::class.java)
        when {
            activeDownloadIds.isEmpty() -> if (foregroundServiceStarted.getAndSet(false)) context.stopService(intent)
            // Android may refuse a second foreground start from the background, so a running
            // service only gets its notification refreshed.
            foregroundServiceStarted.getAndSet(true) -> OfflineDownloadService.refreshProgressNotification(context)
            else -> ContextCompat.startForegroundService(context, intent)
        }
    }

    fun cancelDownloadNotification(context: Context, id: String) = OfflineDownloadService.cancelDownloadNotification(context, id)

    /** The channel itself, or one that plays the completed download of the same title from disk. */
    fun resolveOfflineAwareChannel(context: Context, streamingChannel: LiveChannel, downloadedItems: List<DownloadedItemEntity>): LiveChannel {
        val local = downloadedItems.firstOrNull {
            (it.mediaId == streamingChannel.id || it.id == streamingChannel.id) &&
                it.downloadStatus == "COMPLETED" && isDownloadFileValidOnDisk(it)
        } ?: return streamingChannel
        val uri = resolvePlayableUriForDownloadedEntity(context, local)
        return streamingChannel.copy(streamUrl = uri, streamType = if (uri.endsWith(".m3u8", ignoreCase = true)) "hls" else "mp4")
    }

    fun resolvePlayableUriForDownloadedEntity(context: Context, entity: DownloadedItemEntity): String =
        Uri.fromFile(File(entity.localFilePath)).toString()

    suspend fun saveDownloadedMovieToPhone(
        context: Context,
        item: DownloadedItemEntity,
        seriesGroupTitle: String? = null,
        baseDisplayTitleOverride: String? = null,
        onProgress: (Int, Long, Long) -> Unit
    ): SaveToPhoneResult = SaveDownloadedMovieToPhone(context, item, seriesGroupTitle, baseDisplayTitleOverride, onProgress).run()

    suspend fun saveDownloadedSeriesToPhone(
        context: Context,
        seriesTitle: String,
        orderedEpisodes: List<Pair<String, DownloadedItemEntity>>,
        onProgress: (Int, Int, Int) -> Unit
    ): SeriesExportSummary = com.example.data.saveDownloadedSeriesToPhone(seriesTitle, orderedEpisodes, context, onProgress)

    /** A name that is safe as one folder or file name on every storage. */
    fun sanitizeFolderSegment(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.').take(100).ifBlank { "Untitled" }

    /** The real container of a file from its first bytes, else preferredExt. */
    fun detectContainerExtAndMime(file: File, preferredExt: String): Pair<String, String> {
        val head = ByteArray(12)
        val read = file.inputStream().use { it.read(head) }
        return when {
            read >= 1 && head[0] == 0x47.toByte() -> "ts" to "video/mp2t"
            read >= 8 && String(head, 4, 4, Charsets.US_ASCII) == "ftyp" -> "mp4" to "video/mp4"
            read >= 4 && head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() && head[2] == 0xDF.toByte() && head[3] == 0xA3.toByte() ->
                "mkv" to "video/x-matroska"
            else -> preferredExt to when (preferredExt) {
                "ts" -> "video/mp2t"
                "mkv" -> "video/x-matroska"
                else -> "video/mp4"
            }
        }
    }

    fun buildPublicPhoneMovieFileName(title: String, ext: String): String = "${sanitizeFolderSegment(title)}.$ext"
}

/** One segment of a bundle, run in the segment's own coroutine (awaitHlsSegmentDownloads). */
internal suspend fun CoroutineScope.downloadHlsSegmentTask(
    semaphore: Semaphore,
    bundleDir: File,
    task: OfflineDownloadManager.HlsPlaylistEntry.MediaSegmentTask,
    completedSegmentsAtomic: AtomicInteger,
    totalBytesAtomic: AtomicLong,
    succeededSegmentIndices: ConcurrentHashMap.KeySetView<Int, Boolean>,
    totalSegmentCount: Int,
    lastReportedPct: Ref.IntRef,
    lastReportTimeMs: Ref.LongRef,
    progressMutex: Mutex,
    appContext: Context,
    dao: NeliMediaDao,
    initialEntity: DownloadedItemEntity
) = OfflineDownloadManager.downloadHlsSegmentInternal(
    this, semaphore, bundleDir, task, completedSegmentsAtomic, totalBytesAtomic, succeededSegmentIndices,
    totalSegmentCount, lastReportedPct, lastReportTimeMs, progressMutex, appContext, dao, initialEntity
)
