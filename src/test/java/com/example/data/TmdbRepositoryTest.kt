/*
 * TMDB enrichment of a catalogue title from the TMDB stand-in: the release of the title's year is
 * taken, a name-only match is left unmatched.
 */
package com.example.data

import com.example.model.MediaContent
import com.example.model.TmdbMatchStatus
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmdbRepositoryTest {
    @Before
    fun startStandIns() {
        StandIns.start()
    }

    @Test
    fun enrichmentFillsATitleFromTheReleaseOfItsYear() = runBlocking {
        val media = MediaContent(id = "tmdb_ocean_2022", title = "Ocean Line", releaseYear = "2022")

        val enriched = TmdbRepository.enrichMediaContent(media, apiKey = "test-key")

        assertEquals(550103L, enriched.tmdbId)
        assertEquals(TmdbMatchStatus.MATCHED, enriched.tmdbMatchStatus)
        assertEquals("https://image.tmdb.org/t/p/w500/poster-green.png", enriched.posterUrl)
        assertEquals(listOf("Ann Ross"), enriched.cast.map { it.name })
        assertEquals("Tom Hale", enriched.director)
        assertEquals("1h 52m", enriched.duration)
    }

    @Test
    fun aTitleThatMatchesOnlyByNameKeepsItsOwnData() = runBlocking {
        val media = MediaContent(id = "tmdb_ocean_2019", title = "Ocean Line", releaseYear = "2019", posterUrl = "https://cdn-edge.example/images/poster-red.png")

        val enriched = TmdbRepository.enrichMediaContent(media, apiKey = "test-key")

        assertEquals(0L, enriched.tmdbId)
        assertEquals(TmdbMatchStatus.MANUAL_REVIEW, enriched.tmdbMatchStatus)
        assertEquals(media.posterUrl, enriched.posterUrl)
    }
}
