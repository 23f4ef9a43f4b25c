/*
 * The catalogue as the screens read it: the startup sync with the bundled titles and the provider
 * page, TMDB's data over a matched title, the Refresh buttons' provider sync, lookups by id,
 * related titles and a series' episodes in order.
 */
package com.example.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.model.EpisodeItem
import com.example.model.HongniuCatalogPage
import com.example.model.MediaContent
import com.example.standins.StandIns
import com.example.ui.NeliViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogueRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startStandIns() {
        StandIns.start()
    }

    @Test
    fun startupSyncLoadsTheBundledCatalogueAndTheProviderTitlesInEnglish() = runBlocking {
        val size = MediaContentRepository.syncLocalJsonCatalogWithTmdb(context, false).getOrThrow()

        val catalog = MediaContentRepository.mediaCatalog.value
        assertEquals(catalog.size, size)
        val movie = catalog.first { it.title == "Kilimanjaro Dawn" }
        assertSame(movie, MediaContentRepository.getMediaById(movie.id))
        assertEquals("https://cdn-edge.example/vod/sample/index.m3u8", movie.streamUrl)
        val series = catalog.first { it.title == "Mtaa Wetu" }
        assertEquals(
            listOf("S1E1 The New Neighbour", "S1E2 Rent Day", "S2E1 Back on the Street"),
            MediaContentRepository.getEpisodesForSeries(series.id).map { "S${it.seasonNumber}E${it.episodeNumber} ${it.title}" }
        )
        assertEquals(
            setOf("Kilimanjaro Dawn", "Night Market"),
            MediaContentRepository.getLatest2026NonAdultMovies(3).map { it.title }.toSet()
        )
        assertEquals("Voyage of the Star Sea", MediaContentRepository.getMediaById("hn_1001")?.title)
    }

    @Test
    fun refreshSyncsTheProviderAgainAndRetriesItsFailedPages() {
        runBlocking { MediaContentRepository.syncLocalJsonCatalogWithTmdb(context, false).getOrThrow() }
        // A provider title gone from the catalogue, and a page that failed in an earlier sync.
        MediaContentRepository._mediaCatalog.value = MediaContentRepository.mediaCatalog.value.filter { it.id != "hn_1001" }
        MediaContentRepository.recordPageMetricsLocked(HongniuCatalogPage(emptyList(), page = 2, errorMessage = "down"), MediaContentRepository.MergeCounts(), "all", 2)

        NeliViewModel(context as Application).refreshDiscoveryCatalog(force = true)

        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end &&
            (MediaContentRepository.getMediaById("hn_1001") == null || HongniuApiService.pipelineMetrics.value.failedPages.isNotEmpty())
        ) Thread.sleep(50)
        assertEquals("Voyage of the Star Sea", MediaContentRepository.getMediaById("hn_1001")?.title)
        assertTrue(HongniuApiService.pipelineMetrics.value.failedPages.isEmpty())
    }

    @Test
    fun startupSyncLaysTmdbArtworkCastAndFactsOverAProviderTitleWithTheBuildsKey() = runBlocking {
        MediaContentRepository.syncLocalJsonCatalogWithTmdb(context, false).getOrThrow()

        val voyage = MediaContentRepository.getMediaById("hn_1001")!!
        assertEquals(550101L, voyage.tmdbId)
        assertEquals("https://image.tmdb.org/t/p/w500/poster-blue.png", voyage.posterUrl)
        assertEquals(listOf("Li Wei", "Zhao Min"), voyage.cast.map { it.name })
        assertEquals("Chen Bo", voyage.director)
    }

    @Test
    fun relatedTitlesPutTheGenreFirstThenTheSameAudioThenFeatured() {
        listOf(
            MediaContent(id = "rel_base", genre = "Drama", audioMode = "Swahili Narrated"),
            MediaContent(id = "rel_other", genre = "Comedy"),
            MediaContent(id = "rel_other_featured", genre = "Comedy", featured = true),
            MediaContent(id = "rel_sub_genre", genre = "Action", subGenres = listOf("drama")),
            MediaContent(id = "rel_genre_narrated", genre = "Drama", audioMode = "Swahili Narrated")
        ).forEach { MediaContentRepository.ensureMediaInCatalog(it) }

        val related = MediaContentRepository.getRelatedMedia("rel_base", "Drama").map { it.id }.filter { it.startsWith("rel_") }

        assertEquals(listOf("rel_genre_narrated", "rel_sub_genre", "rel_other_featured", "rel_other"), related)
    }

    @Test
    fun episodesComeBackBySeasonThenByEpisodeNumber() {
        fun episode(season: Int, number: Int) = EpisodeItem("ord_s${season}e$number", "ord_series", season, number)
        MediaContentRepository.ensureEpisodesInCatalog(listOf(episode(2, 1), episode(1, 10), episode(1, 2), episode(1, 1)))

        assertEquals(
            listOf("ord_s1e1", "ord_s1e2", "ord_s1e10", "ord_s2e1"),
            MediaContentRepository.getEpisodesForSeries("ord_series").map { it.id }
        )
        assertTrue(MediaContentRepository.getEpisodesForSeries("ord_none").isEmpty())
    }
}
