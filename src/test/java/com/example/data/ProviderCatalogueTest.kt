/*
 * The provider catalogue through the repository: pages merged without duplicates, remote search
 * with the Chinese translation of an English query (also for a watch link nothing else knows),
 * detail hydration, and switching endpoints.
 */
package com.example.data

import com.example.model.MediaContent
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderCatalogueTest {
    @Before
    fun emptyCatalogue() {
        StandIns.start()
        MediaContentRepository._mediaCatalog.value = emptyList()
        MediaContentRepository._episodesBySeriesId.value = emptyMap()
    }

    @Test
    fun aProviderPageIsMergedOnceAndKeepsItsEnglishTitlesWhenFetchedAgain() = runBlocking {
        MediaContentRepository.syncHongniuRecentUpdates(1000).getOrThrow()
        MediaContentRepository.syncHongniuRecentUpdates(1000).getOrThrow()

        val ids = MediaContentRepository.mediaCatalog.value.map { it.id }
        // The sports and the restricted records are left out by the provider rules.
        assertEquals(listOf("hn_1001", "hn_1002", "hn_1003", "hn_2001", "hn_2002", "hn_3001"), ids.sorted())
        assertEquals("Voyage of the Star Sea", MediaContentRepository.getMediaById("hn_1001")?.title)
        assertEquals(3, MediaContentRepository.getEpisodesForSeries("hn_2001").size)

        // Two of the provider's records under one name stay two titles.
        val twins = listOf("4001", "4002").map { MediaContent(id = "hn_$it", title = "Twins", type = "movie", providerName = "hongniu", providerId = it) }
        MediaContentRepository.mergeProviderRecordsSafely(twins, emptyMap())
        assertEquals(2, MediaContentRepository.mediaCatalog.value.count { it.title == "Twins" })
    }

    @Test
    fun anEnglishQueryFindsTheChineseProviderTitleAndAddsItToTheCatalogue() = runBlocking {
        val page = MediaContentRepository.searchHongniuRemote("Happy Kitchen")

        assertEquals(listOf("hn_1002"), page.items.map { it.id })
        assertEquals("Happy Kitchen", MediaContentRepository.getMediaById("hn_1002")?.title)
    }

    @Test
    fun aWatchLinkThatNeitherTheWebApiNorTheCatalogueKnowsResolvesThroughTheProviderSearch() = runBlocking {
        // As NeliApp resolves a watch link: the token's words are searched for, in Chinese as well.
        val resolved = resolveWatchItem("Happy-Kitchen", NeliDeepLinkManager.WEB_BASE_URL)!!

        assertEquals("hn_1002" to "Happy Kitchen", resolved.media.id to resolved.media.title)
        assertEquals(resolved.media, MediaContentRepository.getMediaById("hn_1002"))
    }

    @Test
    fun aStoredSeriesWithoutItsEpisodesIsHydratedFromTheDetailCall() = runBlocking {
        val stored = MediaContentRepository.ensureMediaInCatalog(
            com.example.model.MediaContent(id = "hn_2001", title = "长街少年", type = "series", providerName = "hongniu", providerId = "2001")
        )

        val (media, episodes) = MediaContentRepository.hydrateHongniuDetailIfNeeded(stored)

        assertEquals("Boys of the Long Street", media.title)
        assertEquals(listOf(1, 2, 3), episodes.map { it.episodeNumber })
        assertEquals(3, MediaContentRepository.getEpisodesForSeries("hn_2001").size)
        assertTrue(MediaContentRepository.getMediaById("hn_2001")!!.playbackSources.isNotEmpty())
    }

    @Test
    fun pagesComeFromTheEndpointSwitchedToUntilThePrimaryIsVerifiedAgain() = runBlocking {
        assertTrue(HongniuApiService.manualSwitchDomain("backup_zy3_json").getOrThrow().reachable)
        val page = HongniuApiService.fetchCatalogPage(typeId = 2, page = 1, pageSize = 10, forceRefresh = true)
        assertEquals("Backup JSON (hongniuzy3.com at/json)", page.sourceEndpoint)
        assertEquals(listOf("hn_2001", "hn_2002"), page.items.map { it.id }.sorted())

        assertTrue(HongniuApiService.verifyPrimaryRecovery())
        assertEquals("primary_zy2_josn", HongniuApiService.failoverState.value.activeKey)
    }
}
