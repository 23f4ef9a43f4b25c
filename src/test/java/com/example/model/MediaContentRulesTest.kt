/*
 * Which titles count as series or adult items, and the channels titles and episodes become for
 * the player.
 */
package com.example.model

import com.example.ai.NeliAiCardItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaContentRulesTest {

    @Test
    fun seriesAndAdultFollowTypeClassificationAndRating() {
        val series = MediaContent(id = "s1", title = "Show", type = "series")
        assertTrue(series.isSeries)
        assertFalse(series.isMovie())
        assertFalse(MediaContent(id = "m1", type = "movie").isSeries)

        assertTrue(MediaContent(id = "a", contentType = "mature_romance").isAdult)
        assertTrue(MediaContent(id = "b", rating = "18+").isAdult)
        assertFalse(MediaContent(id = "c", rating = "8.0", contentType = "short_drama").isAdult)
    }

    @Test
    fun assistantCardBadgePutsNarrationBeforeSeries() {
        val narratedSeries = MediaContent(id = "n", type = "series", isSwahiliNarratedMovie = true)
        assertEquals("TAFSIRI", NeliAiCardItem.MediaCard(narratedSeries).badge)
        assertEquals("SERIES", NeliAiCardItem.MediaCard(narratedSeries.copy(isSwahiliNarratedMovie = false)).badge)
    }

    @Test
    fun titlesAndEpisodesBecomeNonLiveChannels() {
        val series = MediaContent(id = "s1", title = "Show", type = "series", genre = "Drama", backdropUrl = "b.jpg")
        val channel = series.toPlayableChannel()
        assertFalse(channel.isLiveBroadcast)
        assertEquals("s1", channel.seriesId)
        assertEquals("b.jpg", channel.thumbnailUrl)
        assertEquals("", MediaContent(id = "m1", type = "movie").toPlayableChannel().seriesId)

        val episode = EpisodeItem(id = "e", seriesId = "s1", seasonNumber = 1, episodeNumber = 2, streamUrl = "own.m3u8")
        val source = PlaybackSourceOption("alt", "Alt", "alt.mp4", format = "mp4")
        val epChannel = episode.toPlayableChannel("Show", source)
        // MainActivity's watchlist cuts the name at " •" to get back the series title.
        assertEquals("Show • S1E2", epChannel.name)
        assertEquals("alt.mp4", epChannel.streamUrl)
        assertEquals(2, epChannel.episodeNumber)
        assertEquals("own.m3u8", episode.toPlayableChannel().streamUrl)
    }
}
