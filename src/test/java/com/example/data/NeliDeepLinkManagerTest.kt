/*
 * Deep links as NeliApp handles them: NeliDeepLinkManager.parseUri gives the route,
 * then a watch link resolves to a title (local catalogue, else the web API stand-in) and a live
 * link to a channel of ChannelRepository's list.
 */
package com.example.data

import com.example.data.NeliDeepLinkRoute.CatalogTab
import com.example.data.NeliDeepLinkRoute.Filter
import com.example.data.NeliDeepLinkRoute.Live
import com.example.data.NeliDeepLinkRoute.Search
import com.example.data.NeliDeepLinkRoute.Watch
import com.example.model.EpisodeItem
import com.example.model.MediaContent
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NeliDeepLinkManagerTest {

    @Test
    fun eachLinkFormParsesToItsRoute() {
        fun route(uri: String) = NeliDeepLinkManager.parseUri(uri)
        assertEquals(Watch("w201", null, null, null, null), route("https://media.example?watch=w201"))
        assertEquals(Live("tbc1", null), route("https://media.example?live=tbc1"))
        assertEquals(NeliDeepLinkRoute.Home, route("https://media.example"))
        assertNull(route("https://elsewhere.example?watch=w201"))
        // Custom scheme: the route's first segment is the host.
        assertEquals(Watch("w201", null, null, null, null), route("neliplay://watch?contentId=w201"))
        assertEquals(Live("clouds", null), route("neliplay://channel?channel=clouds"))
        assertEquals(CatalogTab("live"), route("neliplay://live"))
        assertEquals(CatalogTab("short-dramas"), route("neliplay://shorts"))
        assertEquals(Filter("country", "tz"), route("neliplay://country?country=tz"))
        assertEquals(Search("simba"), route("neliplay://search?query=simba"))

        assertEquals("Short Drama", NeliDeepLinkManager.mapCatalogTabToGenreTitle("short-dramas"))
        assertEquals("Country: TZ", NeliDeepLinkManager.mapFilterToGenreTitle("country", "tz"))
        assertEquals("Science Fiction", NeliDeepLinkManager.mapFilterToGenreTitle("genre", "science-fiction"))
    }

    @Test
    fun watchAndLiveLinksResolveAgainstTheCatalogueAndTheChannelList() = runBlocking {
        StandIns.start()
        val series = MediaContentRepository.ensureMediaInCatalog(MediaContent(id = "dl-series", title = "River Road", type = "series"))
        MediaContentRepository.ensureEpisodesInCatalog(
            listOf(2, 1).map { EpisodeItem(id = "dl-e$it", seriesId = "dl-series", seasonNumber = 1, episodeNumber = it) }
        )
        val local = NeliDeepLinkManager.resolveWatchItem("dl-series")!!
        assertEquals(series, local.media)
        assertEquals(listOf(1, 2), local.episodes.map { it.episodeNumber })
        assertTrue(local.fromLocalCatalog)
        // By title as well as by id.
        assertEquals(series, NeliDeepLinkManager.resolveWatchItem("river road")?.media)

        // Not in the catalogue: the web API's item, its episodes in order.
        val web = NeliDeepLinkManager.resolveWatchItem("w201")!!
        assertEquals("ws-201" to "Boys of the Long Street", web.media.id to web.media.title)
        assertEquals(listOf(1, 2), web.episodes.map { it.episodeNumber })
        assertNull(NeliDeepLinkManager.resolveWatchItem("no-such-title"))

        ChannelRepository.refreshLiveChannels()
        assertEquals("tbc1", NeliDeepLinkManager.resolveLiveChannel("tbc1")?.id)
        assertEquals("clouds", NeliDeepLinkManager.resolveLiveChannel("CLOUDS TV")?.id)
        assertEquals("sports1", NeliDeepLinkManager.resolveLiveChannel("sports")?.id)
        assertNull(NeliDeepLinkManager.resolveLiveChannel("no-such-channel"))
    }
}
