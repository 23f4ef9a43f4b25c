/*
 * Shows a two-pane ranking screen in which a side rail of category names drives a list of up to
 * 100 titles drawn from the supplied catalog. The chosen category is resolved to a provider
 * category id, which both starts a page load through MediaContentRepository and widens the genre
 * match in the local filter. The filter hides unpublished and sports items, and also adult items
 * when family mode is on. It then narrows by category, scores each title, sorts, removes duplicate
 * ids and caps the result. A back arrow and the system back gesture both call onBack.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ads.StartIoBannerAd
import com.example.data.HongniuApiService
import com.example.data.MediaContentRepository
import com.example.data.UserLocationManager
import com.example.model.MediaContent
import com.example.ui.theme.NeliBackground
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.theme.NeliThemeManager

@Composable
fun NeliplayGenreScreen(
    genreTitle: String,
    mediaCatalog: List<MediaContent>,
    compact: Boolean = false,
    onBack: () -> Unit,
    onMediaSelected: (MediaContent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Routes the system back gesture to the same callback as the header arrow, so both leave the
    // screen the same way.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val regionInfo by UserLocationManager.regionInfo.collectAsState()
    val familyMode = NeliThemeManager.isFamilyModeEnabled()
    // Folds "All" and "Trending" (any case) and blank titles into "Popular", so these entry points
    // all open on the first rail item; other titles are only trimmed.
    val normalizedTitle = remember(genreTitle) {
        when {
            genreTitle.equals("All", true) || genreTitle.equals("Trending", true) -> "Popular"
            else -> genreTitle.trim().ifBlank { "Popular" }
        }
    }
    // Keyed on genreTitle, so the choice survives recreation but resets to the normalized title
    // when the screen opens with a different genre.
    var selectedCategory by rememberSaveable(genreTitle) { mutableStateOf(normalizedTitle) }
    // Rebuilt only when the normalized title or the Swahili-region flag changes, since the rail
    // content depends on nothing else.
    val categories = remember(normalizedTitle, regionInfo.isSwahiliRegion) {
        buildList {
            add("Popular")
            add("TOP100")
            add("Movies")
            add("Series")
            add("Anime")
            add("Short Drama")
            add("Action")
            add("Sci-Fi")
            add("Horror")
            add("Romance")
            add("Comedy")
            add("Drama")
            if (regionInfo.isSwahiliRegion) add("Swahili")
            // Puts an unlisted entry title at the top, for example "Thriller", so the rail always
            // holds the initial selection. The case-insensitive check keeps rail keys unique.
            if (none { it.equals(normalizedTitle, true) }) add(0, normalizedTitle)
        }
    }
    // Keyed only on selectedCategory, so the provider category list is read once per selection
    // rather than observed for later updates.
    val providerCategoryId = remember(selectedCategory) {
        val normalized = selectedCategory.trim().lowercase()
        // A provider category whose normalized or provider name matches the selection wins over
        // the fixed table below.
        HongniuApiService.categories.value.firstOrNull { category ->
            category.normalizedName.equals(selectedCategory, true) || category.providerName.equals(selectedCategory, true)
        }?.typeId ?: when {
            // Fallback ids come from a fixed table. Anime, short drama and series match by
            // substring and the rest by exact name; an unknown label gives null.
            normalized == "action" -> 5
            normalized == "comedy" -> 6
            normalized == "romance" -> 7
            normalized == "sci-fi" || normalized == "scifi" -> 8
            normalized == "horror" -> 9
            normalized == "drama" -> 10
            normalized.contains("anime") -> 37
            normalized.contains("short drama") -> 30
            normalized.contains("series") -> 2
            normalized == "movies" -> 1
            else -> null
        }
    }
    // True only while the page load below is running; the heading spinner and the empty-state
    // check read it.
    var isLoadingProviderCategory by remember { mutableStateOf(false) }
    LaunchedEffect(selectedCategory, providerCategoryId) {
        // Swahili, "Country:" and "Year:" selections are filtered only from the local catalog, so
        // no provider page is requested for them.
        if (selectedCategory.contains("Swahili", true) || selectedCategory.startsWith("Country:", true) || selectedCategory.startsWith("Year:", true)) return@LaunchedEffect
        isLoadingProviderCategory = true
        // Asks for page 1 with 50 items. runCatching swallows a failed load, so the flag still
        // drops back to false and the list keeps whatever the catalog holds.
        runCatching { MediaContentRepository.loadHongniuCategoryPage(providerCategoryId, 1, 50) }
        isLoadingProviderCategory = false
    }
    // Recomputes whenever the selection, catalog, provider id or family mode changes, and yields
    // at most 100 titles in score order.
    val rankedTitles = remember(selectedCategory, mediaCatalog, providerCategoryId, familyMode) {
        val selected = selectedCategory.trim()
        // Family mode also drops items tagged mature_romance or rated "18+", on top of those the
        // isAdult check removes.
        val visibleCatalog = mediaCatalog
            .filter { it.published && !it.isSportsCategory() }
            .filter { !familyMode || (!it.isAdult && it.contentType != "mature_romance" && !it.rating.equals("18+", true)) }
        val filtered = when {
            // The general labels skip category filtering and rank the whole visible catalog.
            selected.equals("Popular", true) || selected.equals("TOP100", true) || selected.equals("All", true) || selected.equals("Trending", true) -> visibleCatalog
            selected.contains("Swahili", true) -> visibleCatalog.filter { it.isSwahiliNarratedMovie }
            selected.contains("Anime", true) -> visibleCatalog.filter { it.isAnime() || it.genre.contains("Anime", true) }
            selected.contains("Short Drama", true) -> visibleCatalog.filter { it.isShortDrama }
            selected.equals("Series", true) || selected.equals("TV", true) -> visibleCatalog.filter { it.isSeries }
            // Movies exclude anything that isSeries reports as a series, so an item that matches
            // both checks appears only under Series.
            selected.equals("Movies", true) || selected.equals("Movie", true) -> visibleCatalog.filter { it.isMovie() && !it.isSeries }
            // The text after the colon must appear in a production country or the production
            // field, or equal the original language ignoring case.
            selected.startsWith("Country:", true) -> {
                val country = selected.substringAfter(":").trim()
                visibleCatalog.filter { item -> item.productionCountries.any { it.contains(country, true) } || item.production.contains(country, true) || item.originalLanguage.equals(country, true) }
            }
            // A substring match, so the text after the colon only has to appear somewhere in
            // releaseYear.
            selected.startsWith("Year:", true) -> {
                val year = selected.substringAfter(":").trim()
                visibleCatalog.filter { it.releaseYear.contains(year, true) }
            }
            else -> visibleCatalog.filter {
                (providerCategoryId != null && it.providerCategoryId == providerCategoryId) ||
                    it.primaryGenre.equals(selected, true) ||
                    it.genre.contains(selected, true) ||
                    it.subGenres.any { tag -> tag.contains(selected, true) }
            }
        }
            .sortedByDescending { item ->
                // Recent releases, higher ratings and TMDB-linked titles rank first
                val recency = when {
                    item.releaseYear.startsWith("2026") -> 25
                    item.releaseYear.startsWith("2025") -> 15
                    else -> 0
                }
                // Ratings are scaled by four and truncated; an unparseable rating scores 20. For
                // example, "7.5" with a positive tmdbId and a year matching neither prefix scores
                // 30 + 10 + 0 = 40, while a "4.0" rating (16) ranks below a title with no rating.
                val ratingScore = item.rating.toDoubleOrNull()?.times(4)?.toInt() ?: 20
                val tmdbBoost = if (item.tmdbId > 0) 10 else 0
                recency + ratingScore + tmdbBoost
            }
            .distinctBy { it.id }
            .take(100)
        // Duplicate ids are removed after sorting, so the copy that ranks first is kept. The
        // result already carries the 100-item cap.
        filtered
    }

    // Compact mode uses a fixed 10dp. Otherwise the largest of the cutout inset, the status-bar
    // inset and 22dp is used, plus 4dp; for example, a 24dp status bar gives 28dp.
    val topInset = if (compact) 10.dp else maxOf(
        WindowInsets.displayCutout.asPaddingValues().calculateTopPadding(),
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding(),
        22.dp,
    ) + 4.dp

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NeliBackground)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("genre_ranking_screen"),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = topInset, end = 14.dp, bottom = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart).size(42.dp).testTag("genre_back_button"),
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = NeliTextPrimary) }
            Text(
                text = "Ranking",
                modifier = Modifier.align(Alignment.Center),
                color = NeliTextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        HorizontalDivider(color = Color.White.copy(alpha = 0.06f))

        // The top banner ad appears only outside compact mode.
        if (!compact) {
            StartIoBannerAd("genre_ranking_top_banner", Modifier.fillMaxWidth())
        }

        Row(modifier = Modifier.fillMaxSize()) {
            // The fixed 96dp rail sits to the left and the ranking list takes the remaining width.
            LazyColumn(
                modifier = Modifier.width(96.dp).fillMaxHeight().background(Color(0xFF101016)),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // Keys are built from category names, so they depend on the rail holding no
                // duplicate names.
                items(
                    categories.size,
                    key = GenreItemKey({ "side_$it" }, categories),
                    contentType = GenreItemContentType(RankedItemsDefaultContentType, categories)
                ) { index ->
                    val category = categories[index]
                    val selected = category.equals(selectedCategory, true)
                    // Selection is a case-insensitive string comparison. Tapping sets
                    // selectedCategory, which re-runs the id lookup, the load and the ranking.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (selected) Color(0xFF1A1426) else Color.Transparent)
                            .clickable(onClick = RankedChipSelectAction({ selectedCategory = it }, category))
                            .defaultMinSize(minHeight = 50.dp)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .padding(end = 6.dp)
                                    .width(2.dp)
                                    .height(18.dp)
                                    .background(if (selected) NeliMagenta else Color.Transparent),
                            )
                            Text(
                                text = category,
                                color = if (selected) NeliTextPrimary else NeliTextSecondary,
                                fontSize = 10.5.sp,
                                lineHeight = 14.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The heading shows the raw selected label, with a small spinner while the
                // provider page loads.
                item(key = "ranking_category_heading") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = selectedCategory,
                            color = NeliTextPrimary,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        if (isLoadingProviderCategory) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = NeliMagenta, strokeWidth = 2.dp)
                        }
                    }
                }
                // Adding the category to the key gives cards fresh identities when the selection
                // changes. Ids are unique within one list because of distinctBy. The index passed
                // in is the zero-based rank position.
                items(
                    rankedTitles.size,
                    key = GenreIndexedItemKey({ _, item -> "rank_card_${selectedCategory}_${(item as MediaContent).id}" }, rankedTitles),
                    contentType = GenreIndexedItemContentType(rankedTitles)
                ) { index ->
                    val item = rankedTitles[index]
                    RankingCard(
                        index = index,
                        item = item,
                        onClick = RankedMediaSelectAction(onMediaSelected, item),
                    )
                }
                // The empty message appears only after loading finishes, so a pending load is not
                // reported as no results.
                if (rankedTitles.isEmpty() && !isLoadingProviderCategory) {
                    item(key = "ranking_empty") {
                        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                            Text(text = "No titles found in $selectedCategory", color = NeliTextSecondary, fontSize = 13.5.sp)
                        }
                    }
                }
            }
        }
    }

}
