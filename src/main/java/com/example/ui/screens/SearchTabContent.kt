/*
 * The search tab: a query field, the category filter chips (SearchCategoryFilter, FilterChipItem),
 * matching live channels in a row (a grid under "Live TV") and matching titles as result rows. The
 * filter's name is kept by the caller (genreFilter), so it survives closing and reopening search. Also the small cards the
 * search and discovery result pieces draw, the provider search of a query without local hits and the
 * store of recent searches.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.example.data.MediaContentRepository
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.ui.theme.NeliThemeManager
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Composable
fun SearchTabContent(
    query: String,
    onQueryChange: (String) -> Unit,
    genreFilter: String,
    onGenreFilterChange: (String) -> Unit,
    movies: List<MediaContent>,
    episodes: List<EpisodeItem>,
    channels: List<LiveChannel>,
    onMediaSelected: (MediaContent) -> Unit,
    onChannelSelected: (LiveChannel) -> Unit,
) {
    val selectedFilter = remember {
        mutableStateOf(SearchCategoryFilter.entries.firstOrNull { it.name == genreFilter } ?: SearchCategoryFilter.ALL)
    }
    LaunchedEffect(selectedFilter.value) {
        if (selectedFilter.value.name != genreFilter) onGenreFilterChange(selectedFilter.value.name)
    }
    val cleanQuery = query.trim()
    val filter = selectedFilter.value
    // Titles whose series has a matching episode title count as matches too.
    val episodeSeriesIds = episodes.filter { cleanQuery.isNotEmpty() && it.title.contains(cleanQuery, true) }
        .map { it.seriesId }.toSet()
    val mediaResults = if (cleanQuery.isEmpty() || filter == SearchCategoryFilter.LIVE_TV) emptyList() else movies.filter { media ->
        val matches = media.title.contains(cleanQuery, true) || media.originalTitle.contains(cleanQuery, true) ||
            media.genre.contains(cleanQuery, true) || media.id in episodeSeriesIds
        matches && when (filter) {
            SearchCategoryFilter.MOVIES -> media.isMovie()
            SearchCategoryFilter.SERIES -> media.isSeries
            SearchCategoryFilter.SWAHILI_DJ -> media.isSwahiliNarratedMovie
            SearchCategoryFilter.SPORTS -> media.isSportsCategory()
            SearchCategoryFilter.KIDS -> media.isKidsApproved
            else -> true
        }
    }
    val channelResults = if (cleanQuery.isEmpty()) emptyList() else channels.filter { channel ->
        val matches = channel.name.contains(cleanQuery, true) || channel.category.contains(cleanQuery, true)
        matches && when (filter) {
            SearchCategoryFilter.ALL, SearchCategoryFilter.LIVE_TV -> true
            SearchCategoryFilter.SPORTS -> channel.category.contains("sport", true)
            SearchCategoryFilter.KIDS -> channel.category.contains("kid", true)
            else -> false
        }
    }
    val filters = SearchCategoryFilter.entries
    val isLightMode = NeliThemeManager.isLightMode()
    val context = LocalContext.current
    val recentSearches = remember { mutableStateOf(loadRecentSearches(context)) }
    ProviderSearchWithoutLocalHits(cleanQuery, mediaResults.isNotEmpty() || channelResults.isNotEmpty())
    Column(modifier = Modifier.fillMaxSize().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            singleLine = true,
            placeholder = { Text("Search movies, live TV, series, DJ Swahili...", color = NeliTextSecondary, fontSize = 14.sp) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).testTag("search_input")
        )
        LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val chip = FilterChipItem(filters, isLightMode, selectedFilter)
            items(filters.size) { chip(this, it) }
        }
        // Under "Live TV" only channels match, so they fill a grid; otherwise they are one row
        // above the titles.
        if (filter == SearchCategoryFilter.LIVE_TV && channelResults.isNotEmpty()) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 120.dp),
                modifier = Modifier.fillMaxSize().testTag("search_channel_grid"),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val cell = ChannelGridItem(channelResults, context, onChannelSelected)
                items(
                    channelResults.size,
                    key = SearchTabChannelKey({ "search_channel_${(it as LiveChannel).id}" }, channelResults),
                    contentType = SearchTabContentType(SearchTabDefaultContentType, channelResults)
                ) {
                    cell(this, it)
                }
            }
            return@Column
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("search_results_list"),
            contentPadding = PaddingValues(bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (channelResults.isNotEmpty()) {
                item(key = "search_channels") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        val card = ChannelRowItem(channelResults, context, onChannelSelected)
                        items(
                            channelResults.size,
                            key = ChannelItemKey({ "search_channel_${it.id}" }, channelResults),
                            contentType = ChannelItemContentType(SearchTabDefaultContentType, channelResults)
                        ) { card(this, it) }
                    }
                }
            }
            val row = SearchHistoryResultItemContent(mediaResults, context, cleanQuery, onMediaSelected, recentSearches)
            items(
                mediaResults.size,
                key = SearchTabKey({ "search_media_${(it as MediaContent).id}" }, mediaResults),
                contentType = SearchTabItemContentType(SearchTabDefaultContentType, mediaResults)
            ) { row.invoke(this, it) }
            if (mediaResults.isEmpty() && channelResults.isEmpty()) {
                item(key = "search_empty") {
                    Text(
                        text = if (cleanQuery.isEmpty()) "Search movies, live TV, series, DJ Swahili..." else "No titles found for \"$cleanQuery\"",
                        color = NeliTextSecondary,
                        fontSize = 13.5.sp,
                        modifier = Modifier.fillMaxWidth().padding(24.dp).testTag("search_empty_state")
                    )
                }
            }
        }
    }
}

/** A poster with the title under it. */
@Composable
fun SearchMediaCard(media: MediaContent, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        AsyncImage(
            model = MediaContentRepository.resolveGuaranteedMediaImageUrl(media.posterUrl, media.backdropUrl, media.streamUrl),
            contentDescription = media.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(9.dp)).background(Color(0xFF15151C))
        )
        Text(media.title, color = NeliTextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A channel logo tile with the channel name. */
@Composable
fun SearchChannelCard(channel: LiveChannel, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier = modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        AsyncImage(
            model = channel.thumbnailUrl,
            contentDescription = channel.name,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(9.dp)).background(Color(0xFF15151C))
        )
        Text(channel.name, color = NeliTextPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One result line: a small poster, the title and its year, genre and type. */
@Composable
fun MovieBoxSearchResultRow(media: MediaContent, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = MediaContentRepository.resolveGuaranteedMediaImageUrl(media.posterUrl, media.backdropUrl, media.streamUrl),
            contentDescription = media.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(width = 64.dp, height = 92.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF15151C))
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(media.title, color = NeliTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                listOf(media.releaseYear, media.genre, if (media.isSeries) "Series" else "Movie").filter { it.isNotBlank() }.joinToString(" • "),
                color = NeliTextSecondary, fontSize = 12.sp, maxLines = 1
            )
        }
    }
}

/** A query with no local hits asks the provider's search, whose titles join the catalogue and so the results. */
@Composable
internal fun ProviderSearchWithoutLocalHits(query: String, hasLocalHits: Boolean) {
    LaunchedEffect(query, hasLocalHits) {
        if (query.isNotEmpty() && !hasLocalHits) runCatching { MediaContentRepository.searchHongniuRemote(query) }
    }
}

private const val RECENT_SEARCH_PREFS = "neli_recent_searches"
private const val RECENT_SEARCH_KEY = "queries"

/** The stored recent searches, newest first. */
fun loadRecentSearches(context: Context): List<String> =
    context.getSharedPreferences(RECENT_SEARCH_PREFS, Context.MODE_PRIVATE)
        .getString(RECENT_SEARCH_KEY, "").orEmpty().split('\n').filter { it.isNotBlank() }

/** Puts the query first among the recent searches (at most ten) and returns the new list. */
fun saveRecentSearch(context: Context, query: String): List<String> {
    val updated = (listOf(query.trim()) + loadRecentSearches(context).filterNot { it.equals(query.trim(), true) })
        .filter { it.isNotBlank() }.take(10)
    context.getSharedPreferences(RECENT_SEARCH_PREFS, Context.MODE_PRIVATE).edit()
        .putString(RECENT_SEARCH_KEY, updated.joinToString("\n")).apply()
    return updated
}
