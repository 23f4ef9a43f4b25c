/*
 * The movie home tab: the admin message, shortcuts (Live TV, Discovery, Watched, refresh), genre
 * chips, the continue-watching row, the top-ten ranking with its Movies/Series switch, the newest
 * titles carousel and the endless poster grid of the whole catalogue (EndlessRowItem), with ads
 * between sections off TV, or skeleton rows while the catalogue is empty. Also the poster cards
 * those rows draw.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.ContinueWatchingEntry
import com.example.data.HongniuApiService
import com.example.data.MediaContentRepository
import com.example.data.MoviePrimaryGenreCountDescendingComparator
import com.example.data.MoviePrimaryGenrePriorityComparator
import com.example.data.NeliWatchProgressManager
import com.example.data.TmdbRepository
import com.example.data.UserLocationManager
import com.example.data.refreshTmdbTrendingAndLatest
import com.example.model.MediaContent
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Composable
fun NeliplayMovieHomeTab(
    movies: List<MediaContent>,
    watchlistIds: Set<String>,
    isRefreshing: Boolean,
    isTvDevice: Boolean,
    adminMessage: String,
    onRefresh: () -> Unit,
    onPlayMedia: (MediaContent) -> Unit,
    onPlayOffline: (MediaContent) -> Unit,
    onToggleWatchlist: (MediaContent) -> Unit,
    onResumeContinueWatching: (ContinueWatchingEntry) -> Unit,
    onOpenDiscovery: () -> Unit,
    onOpenLiveTv: () -> Unit,
    onOpenWatched: () -> Unit,
    onGenreSelected: (String) -> Unit,
    listState: LazyListState,
) {
    val allContinueWatching by NeliWatchProgressManager.continueWatching.collectAsState()
    val continueWatching = remember(allContinueWatching) {
        NeliWatchProgressManager.filterRecentForHomeContinueWatching(allContinueWatching)
    }
    var rankingFilter by remember { mutableStateOf("Movies") }
    val rankingFilters = listOf("Movies", "Series")
    val regionInfo = UserLocationManager.regionInfo.collectAsState()
    val trendingSpotlight = TmdbRepository._tmdbTrendingSpotlight.collectAsState()
    // Each title's TMDB trending and latest boost, by id, as the spotlight order reads it.
    val tmdbSpotlight = remember(movies) {
        derivedStateOf { movies.associate { it.id to TmdbRepository.tmdbLatestAndTrendingBoost(it, trendingSpotlight.value) } }
    }
    // TMDB's trending and latest lists, fetched again once they are six hours old.
    LaunchedEffect(Unit) { refreshTmdbTrendingAndLatest(force = false) }
    val ranked = remember(movies, rankingFilter, regionInfo.value, tmdbSpotlight.value) {
        movies.filter { if (rankingFilter == "Series") it.isSeries else it.isMovie() }
            // The spotlight score (country, TMDB boost, release year) ranks first; equal scores
            // go by trending, popular and rating.
            .sortedWith(NeliplayMovieHomeTabSpotlightComparator(regionInfo, tmdbSpotlight)
                .then(compareByDescending<MediaContent> { it.isTrending }.thenByDescending { it.isPopular }
                    .thenByDescending { it.rating.toDoubleOrNull() ?: 0.0 }))
            .take(10)
    }
    val newest = remember(movies) { movies.sortedByDescending { it.createdAt }.take(20) }
    // Genres the provider has a category for come first, in its order, then the others by size.
    val providerCategories by HongniuApiService.categories.collectAsState()
    val genres = remember(movies, providerCategories) {
        movies.groupBy { it.primaryGenre }.filterKeys { it.isNotBlank() }.entries
            .sortedWith(MoviePrimaryGenreCountDescendingComparator(MoviePrimaryGenrePriorityComparator(providerCategories.map { it.normalizedName })))
            .map { it.key }
            .take(12)
    }
    val columns = if (isTvDevice) 6 else 3
    val gridRows = remember(movies, columns) { movies.chunked(columns) }
    // The home has no top tabs yet (TabBarItemContent is not joined); the endless rows read the
    // tab only to name their ad placements.
    val selectedTopTab = remember { mutableStateOf("All") }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().testTag("movie_home_list"),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (adminMessage.isNotBlank()) {
            item(key = "home_admin_message") {
                Text(
                    adminMessage, color = Color(0xFFF5C518), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color(0x22F5C518)).padding(12.dp)
                )
            }
        }
        item(key = "home_shortcuts") {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onOpenLiveTv) { Text("Live TV", color = NeliTextPrimary) }
                TextButton(onClick = onOpenDiscovery) { Text("Discovery", color = NeliTextPrimary) }
                TextButton(onClick = onOpenWatched) { Text("Watched", color = NeliTextPrimary) }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onRefresh, enabled = !isRefreshing) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = NeliTextSecondary)
                }
            }
        }
        if (genres.isNotEmpty()) {
            item(key = "home_genres") {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val chip = MovieBoxGenreItemContent(genres, onGenreSelected)
                    items(
                        genres.size,
                        key = MovieBoxKeyLambda({ "home_genre_chip_$it" }, genres),
                        contentType = MovieBoxContentTypeLambda(MovieBoxNullKey, genres)
                    ) { chip(this, it) }
                }
            }
        }
        if (continueWatching.isNotEmpty()) {
            item(key = "home_continue_title") { HomeSectionTitle("Continue Watching") }
            item(key = "home_continue_row") {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    neliplayMovieHomeTabContinueWatchingItems(continueWatching, onResumeContinueWatching)
                }
            }
        }
        if (ranked.isNotEmpty() || movies.isNotEmpty()) {
            item(key = "home_rankings_title") {
                Column {
                    HomeSectionTitle("Top 10")
                    LazyRow(contentPadding = PaddingValues(horizontal = 10.dp)) {
                        val chip = MovieBoxRankedCarouselItemContent(rankingFilters, rankingFilter) { rankingFilter = it }
                        items(
                            rankingFilters.size,
                            key = MovieBoxRankedCarouselItemKey({ it }, rankingFilters),
                            contentType = MovieBoxRankedCarouselContentType(MovieBoxNullKey, rankingFilters)
                        ) { chip(this, it) }
                    }
                }
            }
            item(key = "home_rankings_row") {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val card = MovieBoxRankedIndexedItemContent(ranked, onPlayMedia)
                    items(
                        ranked.size,
                        key = MovieBoxRankedIndexedKey({ _, media -> "home_ranked_${(media as MediaContent).id}" }, ranked),
                        contentType = MovieBoxRankedIndexedContentType(ranked)
                    ) { card(this, it) }
                }
            }
            // As in the endless rows, TV gets no ads between the sections.
            if (!isTvDevice) item(key = "home_after_movies_mrec", content = ComposableSingletonsNeliplayMovieHomeScreen.moviesMrecAd)
            item(key = "home_new_title") { HomeSectionTitle("New on Neliplay") }
            item(key = "home_new_row") {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val card = MoviePosterCarouselItemContent(newest, onPlayMedia)
                    items(
                        newest.size,
                        key = MoviePosterCarouselItemKey({ "home_new_${(it as MediaContent).id}" }, newest),
                        contentType = MoviePosterCarouselContentType(MoviePosterCarouselNullKey, newest)
                    ) { card(this, it) }
                }
            }
            if (!isTvDevice) {
                item(key = "home_after_series_native", content = ComposableSingletonsNeliplayMovieHomeScreen.seriesNativeAd)
                item(key = "home_mid_category_banner", content = ComposableSingletonsNeliplayMovieHomeScreen.midCategoryBannerAd)
            }
            item(key = "home_all_title") { HomeSectionTitle("All titles") }
            val endlessRow = EndlessRowItem(gridRows, isTvDevice, columns, onPlayMedia, selectedTopTab)
            items(gridRows.size, key = ItemIndexedKeyFunction({ i, _ -> "home_grid_row_$i" }, gridRows), contentType = EndlessRowContentType(gridRows)) { endlessRow(this, it) }
        } else {
            // Skeleton rows hold the place of the rankings until the catalogue arrives.
            item(key = "home_movie_rankings_skeleton", content = ComposableSingletonsNeliplayMovieHomeScreen.movieRankingsSkeleton)
            item(key = "home_series_rankings_skeleton", content = ComposableSingletonsNeliplayMovieHomeScreen.seriesRankingsSkeleton)
        }
    }
}

@Composable
private fun HomeSectionTitle(title: String) {
    Text(title, color = NeliTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 14.dp))
}

/** A continue-watching tile: the resume card piece for this one entry. */
@Composable
internal fun LazyItemScope.ContinueWatchingMovieCard(entry: ContinueWatchingEntry, onResume: () -> Unit) {
    val context = LocalContext.current
    val item = remember(entry, onResume) { ContinueWatchingItem(listOf(entry), { onResume() }, context) }
    with(item) { invoke(0) }
}

/** A section title over grey poster placeholders. */
@Composable
internal fun HomePosterSkeletonRow(title: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("home_poster_skeleton")) {
        HomeSectionTitle(title)
        Row(modifier = Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            repeat(4) {
                Box(Modifier.width(112.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E1E26)))
            }
        }
    }
}

/** A 2:3 poster with the title under it. */
@Composable
fun NeliplayMoviePosterCard(media: MediaContent, onClick: () -> Unit) {
    Column(modifier = Modifier.width(112.dp).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        AsyncImage(
            model = MediaContentRepository.resolveGuaranteedMediaImageUrl(media.posterUrl, media.backdropUrl, media.streamUrl),
            contentDescription = media.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E1E26))
        )
        Text(media.title, color = NeliTextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A top-ten poster with its rank drawn large beside it. */
@Composable
fun TopRankedMovieCard(rank: Int, media: MediaContent, onClick: () -> Unit) {
    Row(modifier = Modifier.clickable(onClick = onClick).testTag("top_ranked_$rank"), verticalAlignment = Alignment.Bottom) {
        Text(rank.toString(), color = NeliMagenta, fontSize = 44.sp, fontWeight = FontWeight.Black)
        NeliplayMoviePosterCard(media = media, onClick = onClick)
    }
}
