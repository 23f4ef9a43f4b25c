/*
 * Renders the live TV home tab from a raw channel list. The list is put in priority order by
 * ChannelRepository, narrowed to the selected category, and checked against NeliAdminManager to
 * collect the ids of locked channels. Each derived value is cached with remember and keyed on its
 * inputs, so it is recomputed only when those inputs change. The pull-to-refresh container then
 * splits on isSmartTv: TvLiveTvHome gets the precomputed ranks and locks, while phones get a
 * LazyColumn with an inset spacer, an optional admin banner and the hero slider.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AdminBannerPlacement
import com.example.data.ChannelRepository
import com.example.data.NeliAdminManager
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.ui.theme.rememberNeliScreenProfile

/**
 * Live TV home tab: filters the channels by the selected category, works out which
 * channels are locked for the user, builds the hero slides and lays everything out
 * inside a pull-to-refresh container.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LiveTvHomeTab(
    channels: List<LiveChannel>,
    mediaContent: List<MediaContent>,
    selectedCategory: String,
    listState: LazyListState,
    showHero: Boolean,
    isRefreshing: Boolean,
    isSmartTv: Boolean,
    bypassLock: Boolean,
    hiddenIds: Set<String>,
    showFooter: Boolean,
    showBanner: Boolean,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onMediaClick: (MediaContent) -> Unit,
    onRefresh: () -> Unit,
    onMore: () -> Unit,
    onCategoryChange: (String) -> Unit,
    onChannelClick: (LiveChannel) -> Unit,
    bannerText: String = "",
    bannerPlacement: AdminBannerPlacement = AdminBannerPlacement.BELOW_SLIDER
) {
    // The context is captured here so the lock computation below can pass it into
    // NeliAdminManager.isChannelLockedForUser.
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val pullToRefreshState = rememberPullToRefreshState()
    // The value is never read directly; it is used only as a remember key, so a change in the flow
    // recomposes and forces lockedIds to be rebuilt.
    val areAllAzamChannelsLocked by NeliAdminManager.areAllAzamChannelsLocked.collectAsState()
    // Every later cached value keys on allChannels, so the whole chain is recomputed only when a
    // new channels list instance arrives.
    val allChannels = remember(channels) {
        ChannelRepository.getPrioritizedAllChannels(channels)
    }
    // Ranks are 1-based list positions after prioritisation, so the third channel maps to 3; on
    // mobile the map stays empty because only the TV layout uses it.
    val stableChannelRank = remember(allChannels, isSmartTv) {
        if (!isSmartTv) emptyMap()
        else allChannels.mapIndexed { index, channel -> channel.id to index + 1 }.toMap()
    }
    // The slide builder is picked per form factor, and the slides are rebuilt when the device type
    // or the channel list changes.
    val heroSlides = remember(allChannels, isSmartTv) {
        if (isSmartTv) buildSmartTvHeroSlides(allChannels) else buildMobilePortraitHeroSlides(allChannels)
    }

    val livePanelCategories = remember {
        listOf("All Channels", "Movies", "Kids", "Music", "News", "Other")
    }

    // Both labels are compared case-insensitively, so "all", "ALL CHANNELS" and "All Channels" all
    // skip filtering.
    val isAllChannels = selectedCategory.equals("All", ignoreCase = true) ||
            selectedCategory.equals("All Channels", ignoreCase = true)

    // Each branch matches a channel by its category tags or by keywords in its name. The checks
    // are independent, so one channel can appear under several categories.
    val displayedChannels = remember(allChannels, selectedCategory) {
        if (isAllChannels) {
            allChannels
        } else if (selectedCategory.equals("Kids", ignoreCase = true)) {
            // A channel counts as Kids if a tag equals "kids" or "kid", or contains "cartoon" or
            // "animation", or if its name has one of the listed keywords; a tag of "Cartoon
            // Classics" qualifies through the substring check.
            allChannels.filter { channel ->
                channel.categories.any { category ->
                    category.equals("kids", ignoreCase = true) ||
                            category.equals("kid", ignoreCase = true) ||
                            category.contains("cartoon", ignoreCase = true) ||
                            category.contains("animation", ignoreCase = true)
                } || channel.name.contains("tom and jerry", ignoreCase = true) ||
                        channel.name.contains("pop kids", ignoreCase = true) ||
                        channel.name.contains("baby", ignoreCase = true)
            }
        } else if (selectedCategory.equals("Movies", ignoreCase = true)) {
            // Tags must equal "movie" or "movies" exactly, but "cinema" matches as a substring,
            // and the name checks add channels that carry no movie tag.
            allChannels.filter { channel ->
                channel.categories.any { category ->
                    category.equals("movies", ignoreCase = true) ||
                            category.equals("movie", ignoreCase = true) ||
                            category.contains("cinema", ignoreCase = true)
                } || channel.name.contains("movie", ignoreCase = true) ||
                        channel.name.contains("cinema", ignoreCase = true) ||
                        channel.name.contains("sinema", ignoreCase = true) ||
                        channel.name.contains("mbc 2", ignoreCase = true)
            }
        } else if (selectedCategory.equals("Music", ignoreCase = true)) {
            // Music needs an exact "music" tag; otherwise only the three name keywords can pull a
            // channel in.
            allChannels.filter { channel ->
                channel.categories.any { category ->
                    category.equals("music", ignoreCase = true)
                } || channel.name.contains("trace", ignoreCase = true) ||
                        channel.name.contains("wasafi", ignoreCase = true) ||
                        channel.name.contains("crown", ignoreCase = true)
            }
        } else if (selectedCategory.equals("News", ignoreCase = true)) {
            // The name checks are substring matches, so any name containing "news", such as
            // "Newsline", is included alongside the named broadcasters.
            allChannels.filter { channel ->
                channel.categories.any { category ->
                    category.equals("news", ignoreCase = true)
                } || channel.name.contains("news", ignoreCase = true) ||
                        channel.name.contains("bbc", ignoreCase = true) ||
                        channel.name.contains("cnn", ignoreCase = true) ||
                        channel.name.contains("jazeera", ignoreCase = true) ||
                        channel.name.contains("utv", ignoreCase = true)
            }
        } else if (selectedCategory.equals("Other", ignoreCase = true)) {
            // Channels with an empty category list land here, so untagged channels remain
            // reachable through Other.
            allChannels.filter { channel ->
                channel.categories.any { category ->
                    category.equals("other", ignoreCase = true) ||
                            category.equals("entertainment", ignoreCase = true)
                } || channel.categories.isEmpty()
            }
        } else {
            // Any other category label needs an exact, case-insensitive tag match; a label that no
            // channel carries gives an empty list.
            allChannels.filter { channel ->
                channel.categories.any { category ->
                    category.equals(selectedCategory, ignoreCase = true)
                }
            }
        }
    }

    // On smart TV the set is always empty, so no channel is shown as locked there. A HashSet is
    // built so per-item membership checks stay cheap.
    val lockedIds = remember(displayedChannels, showFooter, isSmartTv, areAllAzamChannelsLocked, hiddenIds, bypassLock) {
        if (isSmartTv) emptySet()
        else displayedChannels
        .filter {
            // Each channel's lock state is decided by NeliAdminManager from its id, the channel
            // itself, the bypassLock flag and the context.
            NeliAdminManager.isChannelLockedForUser(
                id = it.id,
                channel = it,
                isPremiumActive = bypassLock,
                context = context
            )
        }
        .map { it.id }
        .toHashSet()
    }

    val liveChannelProfile = rememberNeliScreenProfile()
    // On TV a width of 1280dp gives 4 columns and 960dp gives 3; phones take the count from the
    // screen profile.
    val liveChannelColumnCount = if (isSmartTv) {
        if (liveChannelProfile.widthDp >= 1220) 4 else 3
    } else {
        liveChannelProfile.liveChannelGridColumns
    }
    // chunked needs a positive column count. The last row may be shorter: 10 channels in 3 columns
    // give rows of 3, 3, 3 and 1.
    val chunkedChannels = remember(displayedChannels, liveChannelColumnCount) {
        displayedChannels.chunked(liveChannelColumnCount)
    }
    // This top offset clears the status bar or display cutout on phones and is reused for the
    // refresh indicator and the first list spacer.
    val islandHeight = run {
        val cutoutTop = androidx.compose.foundation.layout.WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
        val statusTop = androidx.compose.foundation.layout.WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        if (isSmartTv) {
            8.dp
        } else {
            // The largest of the two insets and a 24dp floor is used, plus 14dp: a 32dp status bar
            // with no cutout gives 46dp, and no insets at all give 38dp.
            maxOf(cutoutTop, statusTop, 24.dp) + 14.dp
        }
    }

    // The black background fills the whole box, so the area under the inset offset and behind the
    // indicator stays dark.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .testTag("live_tv_pull_to_refresh_box"),
        state = pullToRefreshState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullToRefreshState,
                isRefreshing = isRefreshing,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = islandHeight)
            )
        }
    ) {
        if (isSmartTv) {
            // The TV layout gets the already filtered list, the ranks and the lock set, so it does
            // none of its own category or lock work.
            TvLiveTvHome(
                showHero = showHero,
                heroSlides = heroSlides,
                displayedChannels = displayedChannels,
                stableChannelRank = stableChannelRank,
                lockedIds = lockedIds,
                onChannelClick = { onChannelClick(it) }
            )
        } else {
            Box(modifier = Modifier.fillMaxSize()) {
                // The 40dp bottom content padding lets the last item scroll clear of the screen
                // edge.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 40.dp),
                ) {
                    item {
                        // This spacer is the first item, so the list content starts below the
                        // inset area but still scrolls with the list.
                        Spacer(modifier = Modifier.height(islandHeight))
                    }

                    // Admin banner
                    if (bannerText.isNotEmpty() && bannerPlacement == AdminBannerPlacement.BELOW_SLIDER) {
                        // The banner appears only when the text is non-empty and the placement is
                        // BELOW_SLIDER; any other placement adds nothing to this list.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = NeliHorizontalPadding, vertical = 10.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        Brush.horizontalGradient(
                                            colors = listOf(Color(0x33E50914), Color(0x22F5C518))
                                        )
                                    )
                                    .border(BorderStroke(1.dp, Color(0x44F5C518)), RoundedCornerShape(12.dp))
                                    .padding(horizontal = 14.dp, vertical = 10.dp)
                            ) {
                                Text(
                                    text = bannerText,
                                    color = Color(0xFFF5C518),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 18.sp
                                )
                            }
                        }
                    }

                    if (showHero) {
                        // Tagging the item with a content type lets LazyColumn reuse compositions
                        // only between items of the same type.
                        item(contentType = "hero") {
                            HeroHomeSlider(
                                slides = heroSlides,
                                onSlideClick = { slide ->
                                    when (slide.type) {
                                        // Only live slides react to a click, and only when they
                                        // carry a channel; other slide types and slides with a
                                        // null channel are ignored.
                                        HOME_HERO_SLIDE_LIVE -> {
                                            slide.channel?.let(onChannelClick)
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
