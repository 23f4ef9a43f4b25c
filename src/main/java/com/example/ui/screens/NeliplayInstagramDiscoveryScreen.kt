/*
 * The Discovery tab. With an empty search box it is the explore feed: filter chips (Trending,
 * Movies, Series, Adults 18+; picking one also rotates the titles), live channels, a trending row
 * and one row per genre (the provider's categories first, then the largest), or under "Adults"
 * the adult category chips and their posters. With a
 * query it lists the matching titles; opening one stores the query among the recent searches,
 * which show as chips while the box is empty. Also the poster cards these rows draw.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import com.example.data.GenreCountDescendingComparator
import com.example.data.GenrePriorityComparator
import com.example.data.HongniuApiService
import com.example.data.MediaContentRepository
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.theme.rememberNeliScreenProfile
import kotlin.random.Random

@Composable
fun NeliplayInstagramDiscoveryScreen(
    movies: List<MediaContent>,
    channels: List<LiveChannel>,
    rotationSeed: Long,
    isRefreshing: Boolean,
    isTvDevice: Boolean,
    exploreListState: LazyListState,
    searchListState: LazyListState,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onRefresh: () -> Unit,
    onRotate: () -> Unit,
    onMediaSelected: (MediaContent) -> Unit,
    onChannelSelected: (LiveChannel) -> Unit,
    onGenreSelected: (String) -> Unit,
) {
    val context = LocalContext.current
    val screenProfile = rememberNeliScreenProfile()
    var selectedFilter by remember { mutableStateOf("All") }
    val selectedAdultCategory = remember { mutableStateOf("") }
    val recentSearches = remember { mutableStateOf(loadRecentSearches(context)) }
    val filters = listOf("All", "Movies", "Series", "Adults")
    // The seed changes on every rotation, so the same catalogue comes back in a new order.
    val rotated = remember(movies, rotationSeed) { movies.shuffled(Random(rotationSeed)) }
    val shown = when (selectedFilter) {
        "Movies" -> rotated.filter { it.isMovie() && !it.isAdult }
        "Series" -> rotated.filter { it.isSeries && !it.isAdult }
        "Adults" -> rotated.filter { it.isAdult }
        else -> rotated.filterNot { it.isAdult }
    }
    val cleanQuery = searchQuery.trim()
    val providerCategories by HongniuApiService.categories.collectAsState()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                singleLine = true,
                placeholder = { Text("Search", color = NeliTextSecondary, fontSize = 14.sp) },
                modifier = Modifier.weight(1f).testTag("discovery_search_input")
            )
            IconButton(onClick = onRefresh, enabled = !isRefreshing) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = NeliTextSecondary)
            }
        }
        if (cleanQuery.isNotEmpty()) {
            val results = movies.filter { it.title.contains(cleanQuery, true) || it.genre.contains(cleanQuery, true) }
            ProviderSearchWithoutLocalHits(cleanQuery, results.isNotEmpty())
            LazyColumn(state = searchListState, modifier = Modifier.fillMaxSize().testTag("discovery_search_results")) {
                val row = SearchHistoryResultItemContent(results, context, cleanQuery, onMediaSelected, recentSearches)
                items(
                    results.size,
                    key = ItemKeyFunction({ "disc_search_${it.id}" }, results),
                    contentType = ItemContentTypeFunction(NullColumnKey, results)
                ) { row(this, it) }
            }
            return@Column
        }
        LazyColumn(
            state = exploreListState,
            modifier = Modifier.fillMaxSize().testTag("discovery_explore_list"),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (recentSearches.value.isNotEmpty()) {
                item(key = "disc_recent") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            recentSearches.value.size,
                            key = DiscoveryRowItemKey({ "disc_recent_$it" }, recentSearches.value),
                            contentType = DiscoveryRowContentType(DiscoveryRowsNullContentType, recentSearches.value)
                        ) { index ->
                            val recent = recentSearches.value[index]
                            Text(
                                recent, color = NeliTextSecondary, fontSize = 12.sp,
                                modifier = Modifier.clip(CircleShape).background(Color(0xFF1E1E28))
                                    .clickable { onSearchQueryChange(recent) }.padding(horizontal = 12.dp, vertical = 6.dp)
                            )
                        }
                    }
                }
            }
            item(key = "disc_filters") {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    val chip = DiscoveryChipItem(filters, selectedFilter, { selectedFilter = it }, onRotate, screenProfile)
                    items(
                        filters.size,
                        key = DiscoveryChipItemKey({ "disc_filter_$it" }, filters),
                        contentType = DiscoveryChipContentType(DiscoveryChipNullContentType, filters)
                    ) { chip(this, it) }
                }
            }
            if (selectedFilter == "Adults") {
                val categories = shown.map { it.genre.ifBlank { "Other" } }.distinct()
                val category = selectedAdultCategory.value.ifBlank { categories.firstOrNull().orEmpty() }
                val categoryItems = shown.filter { it.genre.ifBlank { "Other" } == category }
                item(key = "disc_adult_categories") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val chip = AdultCategoryChipItem(categories, selectedAdultCategory)
                        items(categories.size) { chip(this, it) }
                    }
                }
                item(key = "disc_adult_row_$category") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CategoryRowContent(categoryItems, category, onMediaSelected, onMediaSelected)(this)
                    }
                }
                item(key = "disc_adult_thumbs") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val thumb = AdultMediaItemContent(shown, onMediaSelected, onMediaSelected)
                        items(
                            shown.size,
                            key = AdultMediaItemKey({ "disc_adult_all_${it.id}" }, shown),
                            contentType = AdultMediaItemContentType(AdultMediaItemNull, shown)
                        ) { thumb(this, it) }
                    }
                }
                return@LazyColumn
            }
            if (channels.isNotEmpty()) {
                item(key = "disc_channels") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        @Suppress("UNCHECKED_CAST")
                        items(
                            channels.size,
                            key = RowItemKey({ "disc_channel_${(it as LiveChannel).id}" }, channels) as (Int) -> Any,
                            contentType = RowItemContentType(NullRowKey, channels)
                        ) { index ->
                            val channel = channels[index]
                            SearchChannelCard(channel, remember(onChannelSelected, channel) { SearchTabChannelClick(onChannelSelected, channel) }, Modifier.width(120.dp))
                        }
                    }
                }
            }
            val trending = shown.filter { it.isTrending || it.featured }.ifEmpty { shown }.take(15)
            item(key = "disc_trending") {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val poster = DiscoveryMediaItem(trending, onMediaSelected)
                    items(
                        trending.size,
                        key = DiscoveryItemKey({ "disc_trending_${it.id}" }, trending),
                        contentType = DiscoveryItemContentType(DiscoveryRowsNullContentType, trending)
                    ) { poster(this, it) }
                }
            }
            // Genres the provider has a category for come first, in its order, then the others by size.
            val genreRows = shown.groupBy { it.genre }.filterKeys { it.isNotBlank() }.entries
                .sortedWith(GenreCountDescendingComparator(GenrePriorityComparator(providerCategories.map { it.normalizedName })))
                .map { it.toPair() }
            discoveryGenreRows(genreRows, screenProfile, onMediaSelected)
        }
    }
}

/** A tall 2:3 poster with the title under it. */
@Composable
fun DiscoveryTallPosterCard(media: MediaContent, onClick: () -> Unit) {
    Column(modifier = Modifier.width(118.dp).clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        AsyncImage(
            model = MediaContentRepository.resolveGuaranteedMediaImageUrl(media.posterUrl, media.backdropUrl, media.streamUrl),
            contentDescription = media.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF1E1E26))
        )
        Text(media.title, color = NeliTextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A poster that opens the title, with a play button that plays it. */
@Composable
fun DiscoveryPosterCard(movie: MediaContent, onSelect: () -> Unit, onPlay: () -> Unit) {
    Box(modifier = Modifier.width(118.dp)) {
        DiscoveryTallPosterCard(movie, onSelect)
        IconButton(onClick = onPlay, modifier = Modifier.align(Alignment.TopEnd).size(34.dp)) {
            Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color.White)
        }
    }
}

/** The small square adult poster, same actions as DiscoveryPosterCard. */
@Composable
fun AdultMediaPosterThumbnailCard(content: MediaContent, onSelect: () -> Unit, onPlay: () -> Unit) {
    Box(modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E1E26)).clickable(onClick = onSelect)) {
        AsyncImage(
            model = MediaContentRepository.resolveGuaranteedMediaImageUrl(content.posterUrl, content.backdropUrl, content.streamUrl),
            contentDescription = content.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        IconButton(onClick = onPlay, modifier = Modifier.align(Alignment.BottomEnd).size(30.dp)) {
            Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color.White)
        }
    }
}
