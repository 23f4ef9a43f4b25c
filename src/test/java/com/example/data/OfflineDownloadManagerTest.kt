package com.example.data

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliDatabase
import com.example.model.LiveChannel
import com.example.player.LivePlayerController
import com.example.player.PlayerUiState
import com.example.player.runUntil
import com.example.standins.StandIns
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun servers() { StandIns.start() }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dao = NeliDatabase(context).mediaDao()
    private val sample = File("stubs/servers/data/files/sample.mp4").readBytes()
    private val manager = OfflineDownloadManager

    private fun movie(id: String, url: String = "https://cdn-edge.example/files/sample.mp4") =
        DownloadedItemEntity(id = id, mediaId = id, title = "Film $id", type = "movie", streamUrl = url)

    // Enqueues the way the app does, then waits until the download's job has ended.
    private fun download(item: DownloadedItemEntity): DownloadedItemEntity = runBlocking {
        manager.enqueueBackgroundDownload(context, dao, item)
        withTimeout(30_000) { manager.activeDownloadJobs[item.id]?.join() }
        dao.getDownloadById(item.id)!!
    }

    @After fun restoreMain() = Dispatchers.resetMain()

    @Test
    fun progressiveDownloadCompletesAndPlaysOfflineFromItsFile() {
        val row = download(movie("mp4"))
        assertEquals("COMPLETED", row.downloadStatus)
        assertEquals(100, row.progressPercent)
        assertArrayEquals(sample, File(row.localFilePath).readBytes())
        assertFalse(manager.isCurrentlyDownloading("mp4"))
        assertEquals("Film mp4", manager.downloadCompletedPopup.value?.title)

        val streaming = LiveChannel(id = "mp4", name = "Film", streamUrl = "https://cdn-edge.example/files/sample.mp4", isLiveBroadcast = false)
        val offline = manager.resolveOfflineAwareChannel(context, streaming, listOf(row))
        assertEquals(Uri.fromFile(File(row.localFilePath)).toString(), offline.streamUrl)
        assertEquals("mp4", offline.streamType)
        // The player's MP4 extractor plays the downloaded file.
        val player = LivePlayerController(context, offline)
        player.runUntil { uiState.value == PlayerUiState.Ready }
        assertEquals(PlayerUiState.Ready, player.uiState.value)
        player.release()
        // A title without a finished download keeps its stream.
        val other = streaming.copy(id = "other")
        assertEquals(other, manager.resolveOfflineAwareChannel(context, other, listOf(row)))
    }

    @Test
    fun hlsDownloadFetchesEverySegmentBehindALocalPlaylist() {
        val row = download(movie("hls", "https://cdn-edge.example/vod/sample/index.m3u8"))
        assertEquals("COMPLETED", row.downloadStatus)
        val playlist = File(row.localFilePath)
        val segments = playlist.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        assertEquals(listOf("seg_00000.ts", "seg_00001.ts", "seg_00002.ts"), segments)
        segments.forEachIndexed { i, name ->
            assertArrayEquals(File("stubs/servers/data/streams/sample/seg$i.ts").readBytes(), File(playlist.parentFile, name).readBytes())
        }
        assertTrue(manager.isDownloadFileValidOnDisk(row))
        assertEquals("hls", manager.resolveOfflineAwareChannel(context, LiveChannel(id = "hls", name = "Film"), listOf(row)).streamType)
        // A file a tag names (here an init section) is fetched too, under the name the local playlist gives it.
        val mapped = File(download(movie("mapped", "https://cdn-edge.example/vod/mapped/index.m3u8")).localFilePath)
        val init = Regex("URI=\"([^\"]+)\"").find(mapped.readText())!!.groupValues[1]
        assertArrayEquals(File("stubs/servers/data/streams/sample/seg0.ts").readBytes(), File(mapped.parentFile, init).readBytes())
    }

    @Test
    fun aPausedDownloadIsStoredAsPausedAndResumesToTheEnd() = runBlocking {
        // Both download slots are taken, so the new download waits in the queue when it is paused.
        var held = 0
        while (manager.multiDownloadSemaphore.tryAcquire()) held++
        manager.enqueueBackgroundDownload(context, dao, movie("paused"))
        withTimeout(30_000) { while (dao.getDownloadById("paused") == null) delay(20) }
        manager.pauseDownload("paused")
        withTimeout(30_000) { manager.activeDownloadJobs["paused"]?.join() }
        repeat(held) { manager.multiDownloadSemaphore.release() }

        val paused = dao.getDownloadById("paused")!!
        assertEquals("PAUSED_ERROR", paused.downloadStatus)
        assertEquals("Paused at 1% • Tap Resume", paused.downloadErrorMessage)
        assertFalse(manager.isCurrentlyDownloading("paused"))

        val resumed = download(paused)
        assertEquals("COMPLETED", resumed.downloadStatus)
        assertArrayEquals(sample, File(resumed.localFilePath).readBytes())
    }

    @Test
    fun aFailedDownloadIsKeptForRetry() {
        val failed = download(movie("missing", "https://cdn-edge.example/files/missing.mp4"))
        assertEquals("PAUSED_ERROR", failed.downloadStatus)
        assertTrue(failed.downloadErrorMessage.endsWith("Tap Resume"))
        assertEquals("Paused \"Film missing\" at 1%. Tap Resume anytime.", manager.downloadBannerMessage.value)
        assertFalse(manager.isCurrentlyDownloading("missing"))

        // The retry takes the title's current stream address.
        val retried = download(failed.copy(streamUrl = "https://cdn-edge.example/files/sample.mp4"))
        assertEquals("COMPLETED", retried.downloadStatus)
    }

    @Test
    fun deleteRemovesTheFilesAndTheRecord() = runBlocking {
        val row = download(movie("deleted"))
        manager.deleteOfflineDownloadInternal("deleted", dao, context)
        assertFalse(File(row.localFilePath).exists())
        assertNull(dao.getDownloadById("deleted"))
    }

    @Test
    fun restartResumesAnInterruptedDownloadAndDropsRowsWhoseFilesAreGone() = runBlocking {
        // As a crash leaves it: half the file on disk and a DOWNLOADING row without a path.
        val done = download(movie("cut"))
        File(done.localFilePath).writeBytes(sample.copyOf(sample.size / 2))
        dao.upsertDownload(done.copy(downloadStatus = "DOWNLOADING", progressPercent = 50, localFilePath = ""))
        dao.upsertDownload(movie("gone").copy(downloadStatus = "COMPLETED", localFilePath = File(context.filesDir, "gone.mp4").path))

        manager.recoverDownloadsAfterRestart(context, dao)
        withTimeout(30_000) { manager.activeDownloadJobs["cut"]?.join() }

        val resumed = dao.getDownloadById("cut")!!
        assertEquals("COMPLETED", resumed.downloadStatus)
        assertArrayEquals(sample, File(resumed.localFilePath).readBytes())
        assertNull(dao.getDownloadById("gone"))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun saveToPhoneReportsSavedThenAlreadyExistsForAMovieAndASeries() = runBlocking {
        // The export posts its progress to the main thread, which this test thread is.
        Dispatchers.setMain(Dispatchers.Unconfined)
        Robolectric.setupContentProvider(PhoneMediaStore::class.java, MediaStore.AUTHORITY)
        fun completed(id: String) = movie(id).copy(
            downloadStatus = "COMPLETED",
            localFilePath = File(context.filesDir, "$id.mp4").apply { writeBytes(ByteArray(80 * 1024).also { sample.copyInto(it) }) }.path
        )
        val film = completed("keep")
        val saved = manager.saveDownloadedMovieToPhone(context, film) { _, _, _ -> }
        assertEquals(OfflineDownloadManager.SaveToPhoneResult.Saved("Movies/NeliPlay Movies", "Film keep.mp4"), saved)
        assertTrue(manager.saveDownloadedMovieToPhone(context, film) { _, _, _ -> } is OfflineDownloadManager.SaveToPhoneResult.AlreadyExists)

        // An episode downloaded from the stream host is long enough to export.
        val episodes = listOf("S1E1" to download(movie("ep1", "https://cdn-edge.example/vod/episode/index.m3u8")), "S1E2" to movie("ep2"))
        val first = manager.saveDownloadedSeriesToPhone(context, "Show", episodes) { _, _, _ -> }
        assertEquals(listOf(1, 0, 0), listOf(first.exportedCount, first.alreadyExistedCount, first.failedCount))
        assertEquals(1, manager.saveDownloadedSeriesToPhone(context, "Show", episodes) { _, _, _ -> }.alreadyExistedCount)
    }

    /** The phone's media store: entries with a display name, a folder and a file. */
    class PhoneMediaStore : ContentProvider() {
        private class Entry(val name: String, val folder: String, val file: File)
        private val entries = mutableListOf<Entry>()

        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val entry = Entry(values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), File.createTempFile("media", null))
            entries += entry
            // Written through a plain stream: file descriptors of this JVM are closed to Robolectric.
            return ContentUris.withAppendedId(uri, entries.size.toLong()).also {
                shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(entry.file) }
            }
        }
        // Answers the one selection the export asks: display name equal, folder LIKE %dir%.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            MatrixCursor(projection).apply {
                entries.forEachIndexed { i, e -> if (e.name == args!![0] && args[1].trim('%') in e.folder) addRow(arrayOf(i + 1L, e.file.length())) }
            }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }
}
