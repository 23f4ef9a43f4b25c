/*
 * The browse screens over the bundled catalogue: a series' detail page with its seasons and
 * episodes, a title's star rating and share link, the movie home's poster grid, top ten and genre
 * chips, the search tab with its category filter, channel grid and empty state, search opened from
 * a home tab (or typed on TV) with the top bar's premium crown, and the discovery rows in their
 * genre order with the curated import's adult titles and the web catalogue's titles once each.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.MainActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliDeepLinkManager
import com.example.data.NeliWatchProgressManager
import com.example.data.TmdbRepository
import com.example.data.syncLocalJsonCatalogWithTmdb
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var catalog: List<MediaContent>

    // MainActivity has set its own content, so the screen replaces it in the same view.
    private fun show(content: @Composable () -> Unit) {
        rule.runOnUiThread { rule.activity.setContent(content = content) }
    }

    // A title's detail page with no episodes, related titles or host player.
    private fun showDetailPage(media: MediaContent) = show {
        MediaDetailScreen(
            media, emptyList(), emptyList(), false, false, emptySet(), emptyList(), emptyMap(), null, null, null,
            {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}
        )
    }

    @Before
    fun loadCatalogue() = runBlocking {
        StandIns.start()
        MediaContentRepository.syncLocalJsonCatalogWithTmdb(context, false).getOrThrow()
        catalog = MediaContentRepository.mediaCatalog.value
    }

    @Test
    fun aSeriesDetailPageShowsItsEpisodesBySeasonAndPlaysOne() {
        val series = catalog.first { it.title == "Mtaa Wetu" }
        val played = mutableListOf<LiveChannel>()
        show {
            MediaDetailScreen(
                series, MediaContentRepository.getEpisodesForSeries(series.id),
                MediaContentRepository.getRelatedMedia(series.id, series.genre), false, false, emptySet(), emptyList(),
                emptyMap(), null, null, null, { played += it }, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}
            )
        }
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasTestTag("season_tab_btn_1"))
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasText("02"))
        rule.onNodeWithText("Season 1 (2)").assertExists()
        rule.onAllNodesWithText("02").assertCountEquals(1)

        rule.onNodeWithTag("season_tab_btn_2").performClick()
        rule.onAllNodesWithText("02").assertCountEquals(0)
        rule.onNodeWithText("01").performClick()

        // Without an inline player the picked episode goes to the host player.
        assertEquals(listOf("Mtaa Wetu • S2E1"), played.map { it.name })
    }

    @Test
    fun aStarOnTheDetailPageRatesTheTitle() {
        val movie = catalog.first { it.title == "Kilimanjaro Dawn" }
        showDetailPage(movie)
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasTestTag("detail_rating_star_4"))
        rule.onNodeWithTag("detail_rating_star_4").performClick()
        val saved = NeliWatchProgressManager.userRatings.value.first()
        assertEquals(listOf(movie.id, 4), listOf(saved.mediaId, saved.stars))
    }

    @Test
    fun theShareButtonOnTheDetailPageSendsTheTitlesLink() {
        val movie = catalog.first { it.title == "Kilimanjaro Dawn" }
        showDetailPage(movie)
        rule.onNodeWithTag("media_detail_list").performScrollToNode(hasTestTag("detail_share_button"))
        rule.onNodeWithTag("detail_share_button").performClick()
        val sent = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(NeliDeepLinkManager.buildWatchShareUrl(movie)))
    }

    @Test
    fun searchFindsATitleAndAChannelAndTheCategoryFilterNarrowsIt() {
        val channels = listOf(LiveChannel(id = "kili_tv", name = "Kilimanjaro TV", category = "news"))
        val opened = mutableListOf<LiveChannel>()
        show {
            SearchTabContent("Kilimanjaro", {}, "", {}, catalog, emptyList(), channels, {}, { opened += it })
        }
        rule.onNodeWithText("Kilimanjaro Dawn").assertExists()
        rule.onNodeWithText("Kilimanjaro TV").assertExists()

        rule.onNodeWithTag("filter_chip_movies").performClick()
        rule.onNodeWithText("Kilimanjaro Dawn").assertExists()
        rule.onNodeWithText("Kilimanjaro TV").assertDoesNotExist()

        rule.onNodeWithTag("filter_chip_live_tv").performClick()
        rule.onNodeWithText("Kilimanjaro Dawn").assertDoesNotExist()
        // Under "Live TV" the channels fill a grid; a tap opens the channel once no ad shows.
        rule.onNode(hasText("Kilimanjaro TV") and hasAnyAncestor(hasTestTag("search_channel_grid"))).performClick()
        rule.waitForIdle()
        assertEquals(listOf("kili_tv"), opened.map { it.id })
    }

    @Test
    fun searchOpensFromAPhoneTabAndItsLiveTvChipOpensAChannel() {
        runBlocking { ChannelRepository.refreshLiveChannels() }
        val opened = mutableListOf<LiveChannel>()
        show { HomeScreen(onChannelSelected = { opened += it }) }
        rule.onNodeWithTag("nav_tab_live_tv").performClick()
        rule.onNodeWithTag("home_search_button").performClick()
        rule.onNodeWithTag("top_nav_search_field").performTextInput("Clouds")
        rule.onNodeWithTag("filter_chip_live_tv").performClick()
        rule.onNode(hasText("Clouds TV") and hasAnyAncestor(hasTestTag("search_channel_grid"))).performClick()
        rule.waitUntil(30_000) { opened.isNotEmpty() }
        assertEquals(listOf("clouds"), opened.map { it.id })
    }

    @Test
    @Config(qualifiers = "television")
    fun typingInTheTvSearchFieldShowsResultsThatTheKeyboardsSearchKeeps() {
        runBlocking { ChannelRepository.refreshLiveChannels() }
        show { HomeScreen(onChannelSelected = {}) }
        rule.onNodeWithTag("tv_search_field").performTextInput("Clouds")
        rule.onNode(hasText("Clouds TV") and hasAnyAncestor(hasTestTag("search_results_list"))).assertExists()
        rule.onNodeWithTag("tv_search_field").performImeAction()
        rule.onNode(hasText("Clouds TV") and hasAnyAncestor(hasTestTag("search_results_list"))).assertExists()
    }

    @Test
    fun theSearchBarsCrownOpensThePremiumPage() {
        show { HomeScreen(onChannelSelected = {}) }
        rule.onNodeWithTag("home_search_button").performClick()
        rule.onNode(hasContentDescription("Premium") and hasAnyAncestor(hasTestTag("top_nav_bar"))).performClick()
        rule.onNodeWithTag("premium_screen").assertIsDisplayed()
    }

    @Test
    fun theCuratedImportListsItsAdultTitlesUnderTheDiscoveryAdultsChip() {
        // HomeScreen's start-up runs the import from the Firestore and Realtime Database stand-ins.
        show { HomeScreen(onChannelSelected = {}) }
        rule.onNodeWithTag("nav_tab_discovery").performClick()
        rule.onNodeWithTag("discovery_chip_adults").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Velvet Hour").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("adult_cat_chip_romance").assertExists()
        // The Realtime Database's tree is merged after Firestore's collections.
        rule.waitUntil(30_000) { MediaContentRepository.getEpisodesForSeries("rt-s1").isNotEmpty() }
        assertEquals(listOf("Moving In"), MediaContentRepository.getEpisodesForSeries("rt-s1").map { it.title })
        // The web catalogue's own title joins; its copy of a provider title does not come twice.
        rule.waitUntil(30_000) { MediaContentRepository.mediaCatalog.value.any { it.title == "Kitchen Nine" } }
        assertEquals(1, MediaContentRepository.mediaCatalog.value.count { it.title == "Voyage of the Star Sea" })
    }

    @Test
    fun theMovieHomeEndsInAPosterGridThatPlaysATitle() {
        val played = mutableListOf<MediaContent>()
        show {
            NeliplayMovieHomeTab(
                catalog, emptySet(), false, false, "", {}, { played += it }, {}, {}, {}, {}, {}, {}, {}, rememberLazyListState()
            )
        }
        val lastRow = catalog.chunked(3).last()
        rule.onNodeWithTag("movie_home_list").performScrollToKey("home_grid_row_${catalog.chunked(3).size - 1}")
        rule.onNodeWithText(lastRow.first().title).performClick()
        assertEquals(listOf(lastRow.first().id), played.map { it.id })
    }

    @Test
    fun theMovieHomeTopTenPutsTitlesTmdbListsNowFirst() {
        TmdbRepository._tmdbTrendingSpotlight.value = TmdbRepository.TmdbTrendingSpotlight()
        val titles = listOf(
            MediaContent("top_flagged", "Quiet Hills", releaseYear = "2023", isTrending = true),
            MediaContent("top_tmdb", "Happy Kitchen", releaseYear = "2023")
        )
        show { NeliplayMovieHomeTab(titles, emptySet(), false, false, "", {}, {}, {}, {}, {}, {}, {}, {}, {}, rememberLazyListState()) }
        // TMDB's now-playing list (the stand-in's) names Happy Kitchen, which then outranks the flag.
        rule.waitUntil(30_000) {
            rule.onAllNodes(hasText("Happy Kitchen") and hasAnyAncestor(hasTestTag("top_ranked_1"))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theMovieHomeGenreChipsPutTheLargestGenreFirst() {
        val titles = listOf(
            MediaContent("genre_a", "Fog Lane", genre = "Mystery"),
            MediaContent("genre_b", "Dust Road", genre = "Western"),
            MediaContent("genre_c", "Long Ride", genre = "Western")
        )
        show { NeliplayMovieHomeTab(titles, emptySet(), false, false, "", {}, {}, {}, {}, {}, {}, {}, {}, {}, rememberLazyListState()) }
        val western = rule.onNodeWithText("Western").fetchSemanticsNode().boundsInRoot.left
        assertTrue(western < rule.onNodeWithText("Mystery").fetchSemanticsNode().boundsInRoot.left)
    }

    @Test
    fun discoveryPutsTheLargestGenreRowFirst() {
        val titles = listOf(
            MediaContent("disc_a", "Fog Lane", genre = "Mystery"),
            MediaContent("disc_b", "Dust Road", genre = "Western"),
            MediaContent("disc_c", "Long Ride", genre = "Western")
        )
        // A rotation that deals the smaller genre first.
        val seed = (1L..50L).first { titles.shuffled(Random(it)).first().genre == "Mystery" }
        show {
            NeliplayInstagramDiscoveryScreen(
                titles, emptyList(), seed, false, false, rememberLazyListState(), rememberLazyListState(), "", {}, {}, {}, {}, {}, {}
            )
        }
        val indexOfKey = rule.onNodeWithTag("discovery_explore_list").fetchSemanticsNode().config[SemanticsProperties.IndexForKey]
        assertTrue(indexOfKey("movie_genre_Western") < indexOfKey("movie_genre_Mystery"))
    }

    @Test
    fun aSearchWithoutMatchesShowsTheEmptyState() {
        show { SearchTabContent("qqzzx", {}, "", {}, catalog, emptyList(), emptyList(), {}, {}) }
        rule.onNodeWithTag("search_empty_state").assertExists()
        rule.onNodeWithText("No titles found for \"qqzzx\"").assertExists()
    }

    @Test
    fun discoveryShowsAGenreRowPerGenreAndOpensATitle() {
        val opened = mutableListOf<MediaContent>()
        val movie = catalog.first { it.title == "Kilimanjaro Dawn" }
        show {
            NeliplayInstagramDiscoveryScreen(
                catalog, emptyList(), 1L, false, false, rememberLazyListState(), rememberLazyListState(), "", {}, {}, {},
                { opened += it }, {}, {}
            )
        }
        rule.onNodeWithTag("discovery_chip_movies").performClick()
        val genreRow = hasTestTag("movie_first_genre_row_${movie.genre}")
        rule.onNodeWithTag("discovery_explore_list").performScrollToNode(genreRow)
        rule.onNode(genreRow).assertExists()
        rule.onNode(hasText("Kilimanjaro Dawn") and hasAnyAncestor(genreRow)).performClick()
        assertEquals(listOf(movie.id), opened.map { it.id })
    }
}
