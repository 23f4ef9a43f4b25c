package com.example.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NeliDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun rowsWrittenThroughTheDaoAreReadBackAfterReopeningTheFile() = runBlocking {
        val download = DownloadedItemEntity(id = "m1", title = "Film", downloadStatus = "COMPLETED", progressPercent = 100, localFilePath = "/x.mp4")
        val account = UserAccountEntity(uid = "u1", realName = "Asha", email = "asha@x.tz", isVerified = true)
        val watch = WatchlistItemEntity(id = "w1", title = "Show", type = "series")
        val first = NeliDatabase(context)
        first.mediaDao().run {
            upsertDownload(download)
            upsertUserAccount(account)
            upsertWatchlistItem(watch)
        }
        first.close()

        val dao = NeliDatabase(context).mediaDao()
        assertEquals(listOf(download), dao.getAllDownloads().first())
        assertEquals(account, dao.getAccountByEmail("asha@x.tz"))
        assertEquals(listOf(watch), dao.getWatchlist().first())
    }

    @Test
    fun getAllDownloadsEmitsAgainAfterAChange() = runBlocking {
        val dao = NeliDatabase(context).mediaDao()
        val percents = Channel<List<Int>>(Channel.UNLIMITED)
        val collector = launch { dao.getAllDownloads().collect { rows -> percents.send(rows.map { it.progressPercent }) } }
        withTimeout(30_000) {
            assertEquals(emptyList<Int>(), percents.receive())
            dao.upsertDownload(DownloadedItemEntity(id = "a", progressPercent = 10))
            assertEquals(listOf(10), percents.receive())
            dao.upsertDownload(DownloadedItemEntity(id = "a", progressPercent = 50))
            assertEquals(listOf(50), percents.receive())
        }
        collector.cancel()
    }

    @Test
    fun queriesTheCallersRelyOn() = runBlocking {
        val dao = NeliDatabase(context).mediaDao()
        // The sign-in paths log everyone out, then write the new account without setting isLoggedIn.
        dao.upsertUserAccount(UserAccountEntity(uid = "old", email = "old@x.tz"))
        dao.logoutAllUsers()
        dao.upsertUserAccount(UserAccountEntity(uid = "new", email = "new@x.tz"))
        assertEquals("new", dao.getActiveUserOnce()?.uid)
        assertEquals(false, dao.getAccountByEmail("old@x.tz")?.isLoggedIn)
        assertNull(dao.getAccountByEmail("nobody@x.tz"))

        dao.upsertDownload(DownloadedItemEntity(id = "d1", title = "One"))
        dao.upsertDownload(DownloadedItemEntity(id = "d2", title = "Two"))
        dao.upsertDownload(DownloadedItemEntity(id = "d1", title = "One again"))
        assertEquals("One again", dao.getDownloadById("d1")?.title)
        dao.deleteDownloadById("d1")
        assertNull(dao.getDownloadById("d1"))
        assertEquals(listOf("d2"), dao.getAllDownloads().first().map { it.id })
    }
}
