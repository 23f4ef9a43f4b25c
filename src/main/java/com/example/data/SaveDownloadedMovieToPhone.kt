/*
 * Copies a downloaded movie out of app storage into the shared Movies collection and reports the
 * outcome as a SaveToPhoneResult. run hands the work to exportVideoToPublicStorage, passing naming
 * and container-detection helpers from OfflineDownloadManager and a progress callback that runs on
 * the main dispatcher. For an HLS playlist, the init and media segments it lists are joined into
 * one output file; otherwise the single local file is copied. Below Android Q the file is written
 * directly under the public Movies directory; from Q on it is inserted through MediaStore as a
 * pending entry. One ProgressReporter is shared by every progress call of an export, so throttling
 * spans the whole copy.
 */
package com.example.data

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.example.data.OfflineDownloadManager.SaveToPhoneResult
import com.example.data.local.DownloadedItemEntity
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each instance carries one item and the caller's progress callback, and run performs the export.
 */
internal class SaveDownloadedMovieToPhone(
    private val context: Context,
    private val item: DownloadedItemEntity,
    private val subFolderName: String?,
    private val customTitleOverride: String?,
    private val onProgress: (percent: Int, copiedBytes: Long, totalBytes: Long) -> Unit
) {

    // Remembers the last emitted percentage and time so progress updates can be throttled.
    private class ProgressReporter {
        /**
         * Starts at -1 so the first percentage, even 0, counts as a rise.
         */
        var lastPct = -1
        var lastMs = 0L
    }

    /**
     * Any exception thrown during the export, including one from the progress callback, becomes a
     * Failed result with its message or a fallback text.
     */
    suspend fun run(): SaveToPhoneResult =
        try {
            // The caller's callback runs inside withContext(Dispatchers.Main), so the copy loop
            // suspends until each update has run on the main thread.
            exportVideoToPublicStorage(
                appContext = context.applicationContext,
                item = item,
                subFolderName = subFolderName,
                customTitleOverride = customTitleOverride,
                subFolderSanitizer = OfflineDownloadManager::sanitizeFolderSegment,
                detectContainerExtAndMime = { files, ext -> OfflineDownloadManager.detectContainerExtAndMime(files, ext) },
                publicName = OfflineDownloadManager::buildPublicPhoneMovieFileName,
                onProgress = { pct, copied, total -> withContext(Dispatchers.Main) { onProgress(pct, copied, total) } }
            )
        } catch (e: Throwable) {
            SaveToPhoneResult.Failed(e.message ?: "Error occurred while exporting to phone.")
        }

    private suspend fun exportVideoToPublicStorage(
        appContext: Context,
        item: DownloadedItemEntity,
        subFolderName: String?,
        customTitleOverride: String?,
        subFolderSanitizer: (String) -> String,
        detectContainerExtAndMime: (File, String) -> Pair<String, String>,
        publicName: (String, String) -> String,
        onProgress: suspend (Int, Long, Long) -> Unit
    ): SaveToPhoneResult {
        // A blank path, or a file missing on disk, fails early with the not-completed message.
        val localFile = File(item.localFilePath.trim())
        if (item.localFilePath.isBlank() || !localFile.exists()) {
            return SaveToPhoneResult.Failed("Video file is not completed on device yet.")
        }

        val isM3u8 = localFile.name.endsWith(".m3u8", ignoreCase = true)

        val sourceFiles = if (isM3u8) {
            val dir = localFile.parentFile ?: return SaveToPhoneResult.Failed("Video folder not found.")
            val content = localFile.readLines()

            // Captures the quoted URI of an EXT-X-MAP tag; for example, #EXT-X-MAP:URI="init.mp4"
            // yields init.mp4, which is resolved inside the playlist folder.
            val mapRegex = Regex("#EXT-X-MAP:.*URI=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            val headerFiles = content
                .mapNotNull { line -> mapRegex.find(line)?.groupValues?.getOrNull(1)?.trim() }
                .map { File(dir, it) }
                .filter { isInsideFolder(dir, it) && it.exists() && it.length() > 0L }

            // Every non-blank line not starting with # is a segment path. Entries that resolve
            // outside the folder, are missing or are empty are dropped without error.
            val mediaFiles = content
                .map { it.trim() }
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { File(dir, it) }
                .filter { isInsideFolder(dir, it) && it.exists() && it.length() > 0L }

            // Init segments go first so the concatenated stream stays playable.
            val realFiles = (headerFiles + mediaFiles)
                .distinctBy { it.absolutePath }

            // If the playlist yields nothing usable, every non-empty non-playlist file in the
            // folder is used instead, sorted by name; seg001 sorts before seg010, but seg2 sorts
            // after seg10.
            realFiles.ifEmpty {
                dir.listFiles()
                    ?.filter { it.isFile && !it.name.endsWith(".m3u8", ignoreCase = true) && it.length() > 0L }
                    ?.sortedWith(ListLexicoSort())
                    .orEmpty()
            }
        } else {
            listOf(localFile)
        }

        // Sizes are read once here, so a file that grows during the copy pushes copied bytes past
        // this total; the reporter caps them.
        val totalSizeBytes = sourceFiles.sumOf { it.length() }

        // Requires more than 64 KiB (65,536 bytes) in total; exactly 65,536 bytes still fails.
        if (sourceFiles.isEmpty() || totalSizeBytes <= 64 * 1024L) {
            return SaveToPhoneResult.Failed("Video does not have enough data to export.")
        }

        // Playlists default to ts, a single file keeps mp4, ts or mkv, and anything else is
        // suggested as mp4 before detection inspects the first source file.
        val preferredExtension = when {
            isM3u8 -> "ts"
            localFile.extension.equals("mp4", ignoreCase = true) -> "mp4"
            localFile.extension.equals("ts", ignoreCase = true) -> "ts"
            localFile.extension.equals("mkv", ignoreCase = true) -> "mkv"
            else -> "mp4"
        }
        val (containerExt, mime) = detectContainerExtAndMime(sourceFiles.first(), preferredExtension)

        // A blank subfolder name counts as none; any other name is sanitized before it is nested
        // under the app's folder in Movies.
        val subFolder = subFolderName
            ?.takeIf { it.isNotBlank() }
            ?.let(subFolderSanitizer)
        val relativeDir = if (subFolder != null) "NeliPlay Movies/$subFolder" else "NeliPlay Movies"
        // A blank override falls back to the item's stored title.
        val titleForFile = customTitleOverride?.takeIf { it.isNotBlank() } ?: item.title
        val fileName = publicName(titleForFile, containerExt)
        val reporter = ProgressReporter()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            val outDir = File(moviesDir, relativeDir).apply { if (!exists()) mkdirs() }
            val outFile = File(outDir, fileName)
            // An existing file over 64 KiB is treated as a finished earlier export and left
            // untouched; a smaller one is overwritten.
            if (outFile.exists() && outFile.length() > 64 * 1024L) {
                return SaveToPhoneResult.AlreadyExists("Movies/$relativeDir", fileName)
            }
            // A forced 0% report goes out before any bytes are written.
            reportProgressIfNeeded(
                totalSizeBytes = totalSizeBytes,
                reporter = reporter,
                copiedBytes = 0L,
                onProgress = onProgress,
                force = true
            )
            try {
                copySequentialWithProgress(
                    sourceFiles = sourceFiles,
                    output = FileOutputStream(outFile),
                    totalBytes = totalSizeBytes,
                    reporter = reporter,
                    onProgress = onProgress
                )
            } catch (e: Throwable) {
                // Remove the incomplete output so it is not taken for a finished export later.
                runCatching { outFile.delete() }
                throw e
            }
            // A failed media scan does not fail the export.
            runCatching {
                MediaScannerConnection.scanFile(appContext, arrayOf(outFile.absolutePath), arrayOf(mime), null)
            }
            // The forced final report makes sure 100% arrives even if throttling dropped the last
            // update inside the loop.
            reportProgressIfNeeded(totalSizeBytes, reporter, totalSizeBytes, onProgress, force = true)
            return SaveToPhoneResult.Saved("Movies/$relativeDir", fileName)
        }

        val resolver = appContext.contentResolver
        // The duplicate query matches this folder with LIKE on the bare relative directory, so a
        // stored path with or without the Movies prefix or trailing slash still matches.
        val relativePath = "${Environment.DIRECTORY_MOVIES}/$relativeDir/"
        resolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE),
            "${MediaStore.Video.Media.DISPLAY_NAME} = ? AND ${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?",
            arrayOf(fileName, "%$relativeDir%"),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column 1 is SIZE from the projection; as in the pre-Q branch, only an entry over
                // 64 KiB counts as existing.
                if (cursor.getLong(1) > 64 * 1024L) {
                    return SaveToPhoneResult.AlreadyExists("Movies/$relativeDir", fileName)
                }
            }
        }

        // The entry stays pending (hidden from other apps) until the copy is complete.
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Video.Media.MIME_TYPE, mime)
            put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: return SaveToPhoneResult.Failed("Could not create file in Movies/$relativeDir.")
        // Any failure after the insert deletes the pending row, so no partial file stays listed.
        return try {
            reportProgressIfNeeded(
                totalSizeBytes = totalSizeBytes,
                reporter = reporter,
                copiedBytes = 0L,
                onProgress = onProgress,
                force = true
            )
            // copySequentialWithProgress closes this stream through use.
            val output = resolver.openOutputStream(uri)
                ?: throw IllegalStateException("Could not open phone storage output.")
            copySequentialWithProgress(
                sourceFiles = sourceFiles,
                output = output,
                totalBytes = totalSizeBytes,
                reporter = reporter,
                onProgress = onProgress
            )
            // Clearing IS_PENDING publishes the file, and only after the stream has been flushed
            // and closed.
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) },
                null,
                null
            )
            reportProgressIfNeeded(totalSizeBytes, reporter, totalSizeBytes, onProgress, force = true)
            SaveToPhoneResult.Saved("Movies/$relativeDir", fileName)
        } catch (e: Throwable) {
            // Remove the incomplete entry from the media store.
            runCatching { resolver.delete(uri, null, null) }
            SaveToPhoneResult.Failed(e.message ?: "Could not save to phone storage.")
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The separator
     * suffix stops a sibling such as /a/bc from matching base /a/b, and the folder itself never
     * matches.
     */
    private fun isInsideFolder(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    private suspend fun copySequentialWithProgress(
        sourceFiles: List<File>,
        output: OutputStream,
        totalBytes: Long,
        reporter: ProgressReporter,
        onProgress: suspend (Int, Long, Long) -> Unit
    ) {
        // Sources are written back to back into one stream in list order, through a 128 KiB
        // buffer, with no remuxing.
        val buffer = ByteArray(128 * 1024)
        var copiedBytes = 0L
        output.use { out ->
            for (f in sourceFiles) {
                f.inputStream().use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        // The count is cumulative across all source files, so the percentage
                        // covers the whole export.
                        copiedBytes += read.toLong()
                        reportProgressIfNeeded(
                            totalSizeBytes = totalBytes,
                            reporter = reporter,
                            copiedBytes = copiedBytes,
                            onProgress = onProgress,
                            force = false
                        )
                    }
                }
            }
            out.flush()
        }
    }

    private suspend fun reportProgressIfNeeded(
        totalSizeBytes: Long,
        reporter: ProgressReporter,
        copiedBytes: Long,
        onProgress: suspend (Int, Long, Long) -> Unit,
        force: Boolean
    ) {
        // For example, 3,000,000 of 10,000,000 bytes gives 300,000,000 / 10,000,000 = 30. The Long
        // multiply avoids Int overflow, and the result is clamped to 0..100.
        val pct = if (totalSizeBytes > 0L) {
            ((copiedBytes * 100L) / totalSizeBytes).toInt().coerceIn(0, 100)
        } else 0
        val now = System.currentTimeMillis()
        // An update is emitted when forced, when the percent rises, or when at least 120 ms have
        // passed since the last one; other calls return without emitting.
        val shouldEmit = force || pct > reporter.lastPct || (now - reporter.lastMs) >= 120L
        if (!shouldEmit) return
        reporter.lastPct = pct
        reporter.lastMs = now
        // Copied bytes are capped at the total, so callers never see more copied than total.
        onProgress(pct, copiedBytes.coerceAtMost(totalSizeBytes), totalSizeBytes)
    }
}
