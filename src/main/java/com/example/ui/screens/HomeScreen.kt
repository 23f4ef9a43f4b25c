/*
 * Builds the app's home screen as one composable that reads state from the view model and several
 * singleton managers, runs side effects, and then draws exactly one view. The side effects hide
 * the download-finished popup, keep TV devices off the account tab, expire and restore
 * subscriptions, and load startup data. The view is chosen by early returns in a fixed order: the
 * premium page first, then a selected media item's detail screen, then a genre page, and otherwise
 * the tabbed layout. The tabbed layout is a side rail with a top bar on TV, or top and bottom bars
 * on phones. Local flags such as isSearchOpen, activeGenrePage and showPremiumPage are shared by
 * all these branches through the lambdas passed to child screens.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.ads.NeliAdManager
import com.example.data.AdminBannerPlacement
import com.example.data.AdminBroadcastMessage
import com.example.data.AuthenticationRepository
import com.example.data.ChannelRepository
import com.example.data.ContinueWatchingEntry
import com.example.data.HarakaPayRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliAdminManager
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager
import com.example.data.OfflineDownloadManager
import com.example.data.PremiumSubscriptionState
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.FirebaseConfigEntity
import com.example.data.local.UserAccountEntity
import com.example.data.local.WatchlistItemEntity
import com.example.model.DownloadQualityOption
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.CastTvDevice
import com.example.player.LivePlayerController
import com.example.player.NeliCastManager
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab
import com.example.ui.components.ChannelCard
import com.example.ui.components.LiveIndicatorBadge
import com.example.ui.components.LockedChannelQuickPayPopup
import com.example.ui.components.NeliBottomBar
import com.example.ui.components.TopNavBar
import com.example.ui.components.lambda1229771812
import com.example.ui.components.resolveChannelGlowPalette
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliLogoButtonBrush
import com.example.ui.theme.NeliLogoGradientBrush
import com.example.ui.theme.NeliLogoVerticalBarBrush
import com.example.ui.theme.NeliNeonCyan
import com.example.ui.theme.NeliSurface
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.theme.NeliThemeManager
import com.example.ui.theme.neliLogoButtonBrush
import com.example.ui.theme.neliLogoGradientBrush
import com.example.ui.theme.NeliScreenProfile
import com.example.ui.theme.rememberNeliScreenProfile
import com.example.ui.tv.NeliTvDetector
import com.example.ui.tv.NeliTvSideNavigationRail
import com.example.ui.tv.NeliTvVoiceSearchScreen
import com.example.ui.tv.NeliTvTopBar
import com.example.ui.tv.tvGeminiFocusable
import com.example.ui.tv.tvPlayerControlFocus
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The lambda parameters are optional hooks from the host. When controller, onChannelLoad,
 * onChannelPlay or onBack are null, the detail screen's callbacks fall back to local handling or
 * do nothing extra. initialShowPremium is a one-shot request that is confirmed back through
 * onConsumeInitialShowPremium. externalTvVoiceSearchTick is a counter that the host raises to ask
 * for a voice search on TV.
 */
@Composable
fun HomeScreen(
    onChannelSelected: (LiveChannel) -> Unit,
    modifier: Modifier = Modifier,
    neliViewModel: NeliViewModel = viewModel(),
    controller: LivePlayerController? = null,
    onChannelLoad: ((LiveChannel) -> LivePlayerController)? = null,
    onChannelPlay: ((LiveChannel) -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    initialShowPremium: Boolean = false,
    onConsumeInitialShowPremium: () -> Unit = {},
    onExit: () -> Unit = {},
    onMediaPicked: (List<Uri>) -> Unit = {},
    externalTvVoiceSearchTick: Int = 0
) {
    val context = LocalContext.current
    // Keyed on context so the TV check runs once per context and not on every recomposition; the
    // result decides layout, premium access and several effects below.
    val isTvDevice = remember(context) { NeliTvDetector.isTelevision(context) }

    // The picker's result list goes to onMediaPicked unchanged; it is launched from the tab
    // content with the MIME filter for video, so several documents can be chosen at once.
    val mediaPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        onMediaPicked(uris)
    }
    // Shared by the detail screen, the genre page and the tab content, so every play request goes
    // through the view model with the same TV flag.
    val onPlayMedia: (MediaContent) -> Unit = { media ->
        neliViewModel.playMedia(context, media, isTvDevice)
    }
    val completedDownloadPopup by OfflineDownloadManager.downloadCompletedPopup.collectAsState()
    val discoverySearchQuery by neliViewModel.discoverySearchQuery.collectAsState()

    // Hide the "download completed" popup automatically after a few seconds.
    LaunchedEffect(completedDownloadPopup?.timestamp) {
        if (completedDownloadPopup != null) {
            delay(6000L)
            OfflineDownloadManager.dismissCompletedPopup()
        }
    }

    val offlineModeState = neliViewModel.isOfflineMode.collectAsState()
    val isOfflineMode by offlineModeState
    val selectedTab by neliViewModel.selectedTab.collectAsState()

    // The account tab is not available on TV.
    LaunchedEffect(isTvDevice, selectedTab) {
        if (isTvDevice && selectedTab == BottomNavTab.ACCOUNT) {
            neliViewModel.selectTab(BottomNavTab.HOME)
        }
    }

    // These flags use rememberSaveable, so search, genre page and library choices survive
    // configuration changes. The channel and download fields further down use plain remember and
    // reset instead.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    val selectedLiveCategory by neliViewModel.selectedLiveCategory.collectAsState()
    var lastOpenedSection by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedLibrarySection by rememberSaveable { mutableStateOf<String?>(null) }
    var isSearchOpen by rememberSaveable { mutableStateOf(false) }
    var activeGenrePage by rememberSaveable { mutableStateOf<String?>(null) }
    var showLibraryDownloads by rememberSaveable { mutableStateOf(false) }

    val pendingGenreFilter by neliViewModel.pendingGenreFilter.collectAsState()
    // A blank or null filter is ignored. A real one closes search, opens that genre's page and is
    // then consumed, so the view model's request is handled once instead of reopening on every
    // recomposition.
    LaunchedEffect(pendingGenreFilter) {
        if (!pendingGenreFilter.isNullOrBlank()) {
            isSearchOpen = false
            activeGenrePage = pendingGenreFilter
            neliViewModel.consumeGenreFilter()
        }
    }

    var isTvVoiceSearchOpen by remember { mutableStateOf(false) }
    // The tick starts at 0, so the first composition does nothing. Each increase from the host
    // re-runs the effect, but only on TV, where it drops any open search or genre page, moves
    // to the discovery tab and opens the voice search over it.
    LaunchedEffect(externalTvVoiceSearchTick) {
        if (externalTvVoiceSearchTick > 0 && isTvDevice) {
            isSearchOpen = false
            activeGenrePage = null
            neliViewModel.selectTab(BottomNavTab.DISCOVERY)
            isTvVoiceSearchOpen = true
        }
    }

    val liveChannels by neliViewModel.liveChannels.collectAsState()
    val mediaCatalog by neliViewModel.mediaCatalog.collectAsState()
    val episodesCatalog by neliViewModel.episodesCatalog.collectAsState()
    val catalogRotationSeed by neliViewModel.catalogRotationSeed.collectAsState()
    val isRefreshingLiveTv by neliViewModel.isRefreshingLiveTv.collectAsState()
    val isRefreshingDiscovery by neliViewModel.isRefreshingDiscovery.collectAsState()
    val selectedMediaId by neliViewModel.selectedMediaId.collectAsState()
    val downloads by neliViewModel.downloads.collectAsState()
    val downloadProgress by neliViewModel.downloadProgress.collectAsState()
    val downloadedIds by neliViewModel.downloadedIds.collectAsState()
    val downloadingIds by neliViewModel.downloadingIds.collectAsState()
    val downloadBannerMessage by neliViewModel.downloadBannerMessage.collectAsState()
    val watchlistItems by neliViewModel.watchlistItems.collectAsState()
    val watchlistIds by neliViewModel.watchlistIds.collectAsState()
    val firebaseConfig by neliViewModel.firebaseConfig.collectAsState()
    val currentUser by neliViewModel.currentUser.collectAsState()
    val authError by neliViewModel.authError.collectAsState()
    val usernameUpdateMessage by neliViewModel.usernameUpdateMessage.collectAsState()
    val isAuthLoading by neliViewModel.isAuthLoading.collectAsState()

    val connectedDevice by NeliCastManager.connectedDevice.collectAsState()
    // Any connected cast device sends live-channel taps to the cast manager instead of the local
    // player.
    val isCastConnected = connectedDevice != null

    val activeAdminSms by NeliAdminManager.activeAdminSms.collectAsState()
    // An empty string stands for "no admin message" in the top bars and the tab content.
    val adminSmsText = activeAdminSms?.message ?: ""
    val adminBannerPlacement by NeliAdminManager.adminBannerPlacement.collectAsState()
    val subState by NeliSubscriptionManager.subscriptionState.collectAsState()
    // A user counts as premium either while the subscription is active at this moment or when the
    // free-forever manager marks the account as special, so either source unlocks locked channels.
    val isPremiumUser = subState.isActiveNow() ||
        NeliFreeForeverAccountsManager.isSpecialAdFreeUser(currentUser)
    val lockedChannelIds by NeliAdminManager.lockedChannelIds.collectAsState()
    val areAllChannelsLocked by NeliAdminManager.areAllChannelsLocked.collectAsState()

    // Only the cast-modal flag survives recreation; the quick-pay channel selection resets because
    // it uses plain remember.
    var showCastModal by rememberSaveable { mutableStateOf(false) }
    val selectedChannelState = remember { mutableStateOf<LiveChannel?>(null) }
    var selectedChannel by selectedChannelState
    val pendingChannelState = remember { mutableStateOf<LiveChannel?>(null) }
    var pendingChannelAfterPayment by pendingChannelState

    // Expire the subscription exactly when it runs out, re-checking at least once a second.
    LaunchedEffect(subState.isVerified, subState.expiresAtMs, areAllChannelsLocked, lockedChannelIds) {
        NeliSubscriptionManager.expireSubscriptionIfNeeded(context)
        if (!subState.isVerified || subState.expiresAtMs <= 0L) {
            return@LaunchedEffect
        }
        while (true) {
            val remainingMs = subState.expiresAtMs - System.currentTimeMillis()
            if (remainingMs <= 0L) {
                NeliSubscriptionManager.expireSubscriptionIfNeeded(context)
                break
            }
            delay(min(remainingMs + 100L, 1000L).coerceAtLeast(250L))
            NeliSubscriptionManager.expireSubscriptionIfNeeded(context)
        }
    }

    val lastTappedChannelId = remember { mutableStateOf<String?>(null) }
    val lastTappedChannelAtMs = remember { mutableLongStateOf(0L) }
    val pendingDownloadMedia = remember { mutableStateOf<MediaContent?>(null) }
    var selectedDownloadQuality by remember { mutableStateOf(DownloadQualityOption.STANDARD_480P) }

    // Channel taps are routed in priority order. A locked channel for a non-premium user opens the
    // quick-pay popup by setting selectedChannel, and the lock check comes first, so such a
    // channel is never cast or played. Otherwise a cast connection wins over local playback.
    val onLiveChannelSelected: (LiveChannel) -> Unit = { channel ->
        lastTappedChannelId.value = channel.id
        lastTappedChannelAtMs.longValue = System.currentTimeMillis()
        if (!isPremiumUser && NeliAdminManager.isChannelLockedForUser(channel.id, channel)) {
            pendingChannelAfterPayment = channel
            selectedChannel = channel
        } else if (isCastConnected) {
            NeliCastManager.castLiveChannel(context, channel)
        } else {
            onChannelSelected(channel)
        }
    }
    // The live tab's tap goes through the given handler (repeat filter, lock check into the
    // quick-pay popup's states, cast, else the opening ad and then play).
    val currentUserState = rememberUpdatedState(currentUser)
    val onLiveTabChannelSelected: (LiveChannel) -> Unit = { channel ->
        onChannelSelected(isPremiumUser, context, isCastConnected, onChannelSelected, lastTappedChannelId, lastTappedChannelAtMs,
            currentUserState, selectedChannelState, pendingChannelState, channel)
    }

    // Looks in the loaded catalog first and falls back to the repository by id, so an item missing
    // from the current catalog can still open. If neither finds it, the result is null and no
    // detail screen appears.
    val selectedMedia = remember(selectedMediaId, mediaCatalog) {
        selectedMediaId?.let { id ->
            mediaCatalog.firstOrNull { it.id == id } ?: MediaContentRepository.getMediaById(id)
        }
    }

    // The Unit key runs the startup refresh once, when HomeScreen enters composition, and runs it
    // on the IO dispatcher so it stays off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            initializeHomeServices(neliViewModel, context)
            neliViewModel.refreshStartupData(context)
        }
    }

    // The starting value already honours initialShowPremium, so the premium page can appear on the
    // first frame before the effect below runs.
    var showPremiumPage by remember { mutableStateOf(initialShowPremium && !isTvDevice) }
    // Opens the premium page and closes search when the host asks for it, then consumes the
    // request so it fires once. On TV it instead forces the page closed, because the premium page
    // is never drawn there.
    LaunchedEffect(initialShowPremium, isTvDevice) {
        if (initialShowPremium && !isTvDevice) {
            showPremiumPage = true
            isSearchOpen = false
            onConsumeInitialShowPremium()
        } else if (isTvDevice && showPremiumPage) {
            showPremiumPage = false
            onConsumeInitialShowPremium()
        }
    }

    // Restore an active subscription from the backend by phone number, or by e-mail as a fallback.
    LaunchedEffect(subState.phoneNumber, currentUser?.email) {
        if (NeliSubscriptionManager.isNumberManuallyRemoved(context)) {
            return@LaunchedEffect
        }
        val phone = subState.phoneNumber.trim()
        val email = currentUser?.email?.trim() ?: ""
        val record = if (phone.isNotBlank() &&
            HarakaPayRepository.isValidTzPhoneNumber(HarakaPayRepository.normalizeTzPhoneNumber(phone))
        ) {
            NeliSupabaseSyncManager.querySubscriptionByPhone(phone).getOrNull()
        } else if (email.isNotBlank()) {
            NeliSupabaseSyncManager.querySubscriptionByEmail(email).getOrNull()
        } else {
            null
        }
        if (record != null && record.isActive) {
            NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(context, record)
        }
    }

    // Copied to a local val so the smart cast to non-null holds inside the popup call; the popup
    // is not shown on TV.
    val lockedChannel = selectedChannel
    if (lockedChannel != null && !isTvDevice) {
        LockedChannelQuickPayPopup(
            lockedChannel,
            currentUser,
            {
                selectedChannel = null
                pendingChannelAfterPayment = null
            },
            { channel ->
                selectedChannel = null
                pendingChannelAfterPayment = null
                isSearchOpen = false
                searchQuery = ""
                onChannelSelected(channel)
            }
        )
    }

    if (showCastModal) {
        NeliCastModalSheet(
            channels = liveChannels.ifEmpty { ChannelRepository.getPrioritizedAllChannels() },
            currentUser = currentUser,
            onDismiss = { showCastModal = false },
            onOpenPremium = {
                showCastModal = false
                if (!isTvDevice) {
                    isSearchOpen = false
                    showPremiumPage = true
                }
            },
            // The sheet has sent the pick to the TV, which plays it; the phone stays its remote.
            onCastChannel = {}
        )
    }

    // The first early return. When the premium page is shown, nothing below is composed, including
    // the back handler, the detail screen and the tab layout.
    if (showPremiumPage && !isTvDevice) {
        NeliNewPremiumScreen(
            currentUser,
            {
                showPremiumPage = false
                isSearchOpen = false
            },
            modifier.fillMaxSize(),
            pendingChannelAfterPayment,
            {
                // A confirmed payment goes back to the locked channel that led here.
                val channel = pendingChannelAfterPayment
                showPremiumPage = false
                pendingChannelAfterPayment = null
                if (channel != null) onChannelSelected(channel)
            },
            {
                showPremiumPage = false
                neliViewModel.selectTab(BottomNavTab.ACCOUNT)
            },
            neliViewModel::signInWithEmail,
            neliViewModel::registerWithEmail
        )
        return
    }

    // Enabled only while there is something to back out of. On the home tab with nothing open,
    // back falls through to whatever handles it outside this screen.
    BackHandler(
        enabled = selectedMedia != null || activeGenrePage != null || isSearchOpen ||
            selectedTab != BottomNavTab.HOME
    ) {
        // Back unwinds one layer at a time, in the same order in which the screens below take
        // precedence: detail, then genre page, then search, then any tab other than home.
        when {
            selectedMedia != null -> {
                onBack?.invoke()
                neliViewModel.clearSelectedMedia()
            }
            activeGenrePage != null -> activeGenrePage = null
            isSearchOpen -> {
                isSearchOpen = false
                searchQuery = ""
            }
            else -> neliViewModel.selectTab(BottomNavTab.HOME)
        }
    }

    if (selectedMedia != null) {
        // The episodes come from the repository, but episodesCatalog is a key, so the list is
        // rebuilt whenever the view model publishes new episodes. Non-series items always get an
        // empty list.
        val episodes = remember(selectedMedia.id, episodesCatalog) {
            if (selectedMedia.isSeries) {
                MediaContentRepository.getEpisodesForSeries(selectedMedia.id)
            } else {
                emptyList()
            }
        }
        // Rebuilt when the item, its genre or the media catalog changes, so related titles follow
        // catalog refreshes.
        val relatedMedia = remember(selectedMedia.id, selectedMedia.genre, mediaCatalog) {
            MediaContentRepository.getRelatedMedia(selectedMedia.id, selectedMedia.genre)
        }
        Box(modifier = modifier.fillMaxSize()) {
            // The second early return: a selected item replaces every other view until it is
            // cleared. Arguments are positional, so their order must match MediaDetailScreen's
            // parameter order.
            MediaDetailScreen(
                selectedMedia,
                episodes,
                relatedMedia,
                watchlistIds.contains(selectedMedia.id),
                downloadedIds.contains(selectedMedia.id),
                downloadedIds,
                downloads,
                downloadProgress,
                downloadBannerMessage,
                controller,
                onChannelLoad,
                { channel -> onChannelPlay?.invoke(channel) ?: onLiveChannelSelected(channel) },
                {
                    onBack?.invoke()
                    neliViewModel.clearSelectedMedia()
                },
                { channel -> onLiveChannelSelected(channel) },
                { media -> neliViewModel.toggleWatchlist(media) },
                { media -> neliViewModel.removeDownload(media) },
                { episode -> neliViewModel.playEpisode(selectedMedia, episode) },
                { media, quality -> onQualityChosen(context, isTvDevice, neliViewModel, media, pendingDownloadMedia, offlineModeState, quality) },
                { episode, quality -> neliViewModel.downloadEpisode(selectedMedia, episode, quality) },
                { media -> onPlayMedia(media) },
                { genre ->
                    onBack?.invoke()
                    // The media is cleared before the genre is set, so on the next composition the
                    // detail check fails and the genre page branch is reached.
                    neliViewModel.clearSelectedMedia()
                    activeGenrePage = genre
                },
                {
                    // Clears both the genre page and the media, so this path goes straight to the
                    // tabbed layout instead of stopping at a genre page.
                    activeGenrePage = null
                    onBack?.invoke()
                    neliViewModel.clearSelectedMedia()
                },
                { neliViewModel.dismissDownloadBanner() },
                Modifier.fillMaxSize()
            )
        }
        return
    }

    val genrePage = activeGenrePage
    if (genrePage != null) {
        // The third early return: a genre page is drawn from the current media catalog and closes
        // by clearing activeGenrePage.
        NeliplayGenreScreen(
            genrePage,
            mediaCatalog,
            isTvDevice,
            { activeGenrePage = null },
            { media -> onPlayMedia(media) },
            modifier.fillMaxSize()
        )
        return
    }

    // A title chosen there opens its detail page above; a channel plays. The spoken query also
    // becomes discovery's search, which shows once the voice search closes.
    if (isTvVoiceSearchOpen) {
        NeliTvVoiceSearchScreen(
            liveChannels,
            mediaCatalog,
            onLiveChannelSelected,
            { media -> neliViewModel.openMediaDetails(media.id) },
            { query -> neliViewModel.updateDiscoverySearchQuery(query) },
            { isTvVoiceSearchOpen = false },
            modifier.fillMaxSize()
        )
        return
    }

    // One lambda holds the tab body for both the TV and phone layouts, so both read the same state
    // and callbacks; it is called in only one branch at a time.
    val tabContent: @Composable () -> Unit = {
        HomeTabContent(
            selectedTab = selectedTab,
            searchQuery = searchQuery,
            selectedLibrarySection = selectedLibrarySection,
            isSearchOpen = isSearchOpen,
            onPlayMedia = onPlayMedia,
            onLiveChannelSelected = onLiveChannelSelected,
            onLiveTabChannelSelected = onLiveTabChannelSelected,
            neliViewModel = neliViewModel,
            isTvDevice = isTvDevice,
            adminSmsText = adminSmsText,
            showLibraryDownloads = showLibraryDownloads,
            isPremiumUser = isPremiumUser,
            isCastConnected = isCastConnected,
            onOpenCast = { showCastModal = true },
            onChannelSelected = onChannelSelected,
            onPickMedia = { mediaPickerLauncher.launch(arrayOf("video/*")) },
            isOfflineMode = isOfflineMode,
            mediaCatalog = mediaCatalog,
            episodesCatalog = episodesCatalog,
            liveChannels = liveChannels,
            watchlistIds = watchlistIds,
            isRefreshingDiscovery = isRefreshingDiscovery,
            selectedLiveCategory = selectedLiveCategory,
            isRefreshingLiveTv = isRefreshingLiveTv,
            lockedChannelIds = lockedChannelIds,
            areAllChannelsLocked = areAllChannelsLocked,
            adminBannerPlacement = adminBannerPlacement,
            catalogRotationSeed = catalogRotationSeed,
            discoverySearchQuery = discoverySearchQuery,
            downloads = downloads,
            downloadProgress = downloadProgress,
            downloadedIds = downloadedIds,
            downloadingIds = downloadingIds,
            watchlistItems = watchlistItems,
            downloadBannerMessage = downloadBannerMessage,
            pendingDownloadMedia = pendingDownloadMedia.value,
            selectedDownloadQuality = selectedDownloadQuality,
            currentUser = currentUser,
            authError = authError,
            isAuthLoading = isAuthLoading,
            firebaseConfig = firebaseConfig,
            usernameUpdateMessage = usernameUpdateMessage,
            onSearchOpenChange = { isSearchOpen = it }
        )
    }

    if (isTvDevice) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFF000000))
                .testTag("home_screen_tv")
        ) {
            Row(modifier = Modifier.fillMaxSize()) {
                // Changing tabs from the rail also closes search and any genre page, so the new
                // tab opens clean. The last argument is the number of active downloads.
                NeliTvSideNavigationRail(
                    selectedTab,
                    { tab ->
                        isSearchOpen = false
                        activeGenrePage = null
                        neliViewModel.selectTab(tab)
                    },
                    downloadingIds.size
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    // The when is used as an expression, so it must cover every BottomNavTab
                    // value; adding a tab will not compile until a title is added here.
                    val title = when (selectedTab) {
                        BottomNavTab.HOME -> "Neliplay Cinema"
                        BottomNavTab.LIVE_TV -> "Live TV"
                        BottomNavTab.DISCOVERY -> "Discovery & Search"
                        BottomNavTab.LIBRARY -> "My Library"
                        BottomNavTab.ACCOUNT -> "Account & Settings"
                    }
                    NeliTvTopBar(
                        title,
                        searchQuery,
                        { query ->
                            searchQuery = query
                            // Typing opens search, as in the phone's top bar.
                            if (query.isNotEmpty()) isSearchOpen = true
                        },
                        isSearchOpen,
                        {
                            isSearchOpen = false
                            searchQuery = ""
                            if (selectedTab != BottomNavTab.DISCOVERY) {
                                neliViewModel.selectTab(BottomNavTab.DISCOVERY)
                            }
                        },
                        adminSmsText
                    )
                    // The weight makes the tab body take all the height left under the top bar.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    ) {
                        tabContent()
                    }
                }
            }
        }
    } else {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(if (NeliThemeManager.isLightMode()) 0xFFFFF7F6 else 0xFF000000))
                .testTag("home_screen")
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // On phones the top bar is composed only while search is open; otherwise the tab
                // body starts at the top of the column.
                if (isSearchOpen) {
                    TopNavBar(
                        searchQuery,
                        { query ->
                            searchQuery = query
                            // A non-empty query keeps search open; an empty one leaves the flag
                            // unchanged.
                            if (query.isNotEmpty()) isSearchOpen = true
                        },
                        isSearchOpen,
                        {
                            isSearchOpen = false
                            searchQuery = ""
                        },
                        selectedTab.label,
                        isOfflineMode,
                        {
                            isSearchOpen = false
                            showLibraryDownloads = true
                            neliViewModel.selectTab(BottomNavTab.LIBRARY)
                        },
                        {
                            isSearchOpen = false
                            searchQuery = ""
                            neliViewModel.selectTab(BottomNavTab.ACCOUNT)
                        },
                        isCastConnected = isCastConnected,
                        onCastClick = { showCastModal = true },
                        onPremiumClick = {
                            isSearchOpen = false
                            searchQuery = ""
                            showPremiumPage = true
                        },
                        isPremiumUser = isPremiumUser,
                        onExitClick = onExit,
                        adminMessage = adminSmsText
                    )
                }
                // Weighted so the tab body fills the space between the optional top bar and the
                // bottom bar, which stays pinned at the bottom.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    tabContent()
                }
                // Unlike the TV rail, this bottom bar closes search but leaves activeGenrePage as
                // it is; it is not composed while a genre page is open anyway.
                NeliBottomBar(
                    selectedTab,
                    { tab ->
                        isSearchOpen = false
                        neliViewModel.selectTab(tab)
                    },
                    downloadingIds.size
                )
            }
            // Drawn inside the phone layout only, after the column, so it sits above the tab
            // content.
            NeliV25WelcomeUpdateDialog()
            // The Box stacks later children on top, so this popup floats over the top of the
            // column instead of pushing content down. It disappears when the manager clears the
            // event, which happens through the six-second timer above.
            completedDownloadPopup?.let { event ->
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 16.dp, top = 44.dp, end = 16.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(NeliSurface)
                        .border(1.5.dp, NeliGenreCyan.copy(alpha = 0.75f), RoundedCornerShape(18.dp))
                        .padding(14.dp)
                        .testTag("download_completed_popup")
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .background(NeliLogoButtonBrush),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = "Download Complete",
                                modifier = Modifier.size(22.dp),
                                tint = Color.White
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Download Complete!",
                                color = NeliGenreCyan,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            Text(
                                text = event.title,
                                color = NeliTextPrimary,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The size line is left out when the event has no size label, so the
                            // card then shows only the header and the title.
                            if (event.sizeLabel.isNotBlank()) {
                                Text(
                                    text = "${event.sizeLabel} \u2022 Ready offline",
                                    color = NeliTextSecondary,
                                    fontSize = 11.sp
                                )
                            }
                        }
                        Text(
                            text = "Watch",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(NeliLogoButtonBrush)
                                .clickable {
                                    // Tapping Watch closes search and opens the library on its
                                    // downloads view, as the top bar's Downloads button does. It
                                    // does not dismiss the popup itself, which stays until the
                                    // timer runs out.
                                    isSearchOpen = false
                                    showLibraryDownloads = true
                                    neliViewModel.selectTab(BottomNavTab.LIBRARY)
                                }
                                .padding(horizontal = 12.dp, vertical = 7.dp)
                                .testTag("download_completed_watch_btn"),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders the body under the home screen's bottom tabs. One composable takes many State and
 * MutableState holders, shows either the search view or one of five tab screens, and hands each
 * screen plain values plus callbacks. Values are pulled out of the holders through small helper
 * functions and passed positionally. Each callback is wrapped in remember, keyed on the objects it
 * captures, so child screens get the same lambda instance across recompositions until one of those
 * inputs changes. Most callbacks hand their work to a helper that receives the NeliViewModel
 * parameter named selectedTabIndex, or playMediaItem and playChannel.
 */
/**
 * The tab body under HomeScreen's bars. HomeScreen hands plain values; HomeScreenContent, its
 * body, reads them through state holders, so each value is wrapped here. Search, library section
 * and pending download start from HomeScreen's values and are then kept here; search opened or
 * closed here goes back through onSearchOpenChange, a genre chosen in a tab through the view
 * model's genre filter.
 */
@Composable
fun HomeTabContent(
    selectedTab: BottomNavTab,
    searchQuery: String,
    selectedLibrarySection: String?,
    isSearchOpen: Boolean,
    onPlayMedia: (MediaContent) -> Unit,
    onLiveChannelSelected: (LiveChannel) -> Unit,
    onLiveTabChannelSelected: (LiveChannel) -> Unit,
    neliViewModel: NeliViewModel,
    isTvDevice: Boolean,
    adminSmsText: String,
    showLibraryDownloads: Boolean,
    isPremiumUser: Boolean,
    isCastConnected: Boolean,
    onOpenCast: () -> Unit,
    onChannelSelected: (LiveChannel) -> Unit,
    onPickMedia: () -> Unit,
    isOfflineMode: Boolean,
    mediaCatalog: List<MediaContent>,
    episodesCatalog: List<EpisodeItem>,
    liveChannels: List<LiveChannel>,
    watchlistIds: Set<String>,
    isRefreshingDiscovery: Boolean,
    selectedLiveCategory: String,
    isRefreshingLiveTv: Boolean,
    lockedChannelIds: Set<String>,
    areAllChannelsLocked: Boolean,
    adminBannerPlacement: AdminBannerPlacement,
    catalogRotationSeed: Long,
    discoverySearchQuery: String,
    downloads: List<DownloadedItemEntity>,
    downloadProgress: Map<String, Int>,
    downloadedIds: Set<String>,
    downloadingIds: Set<String>,
    watchlistItems: List<WatchlistItemEntity>,
    downloadBannerMessage: String?,
    pendingDownloadMedia: MediaContent?,
    selectedDownloadQuality: DownloadQualityOption,
    currentUser: UserAccountEntity?,
    authError: String?,
    isAuthLoading: Boolean,
    firebaseConfig: FirebaseConfigEntity,
    usernameUpdateMessage: String?,
    onSearchOpenChange: (Boolean) -> Unit
) {
    val query = remember(searchQuery) { mutableStateOf(searchQuery) }
    val searchOpen = remember(isSearchOpen) { mutableStateOf(isSearchOpen) }
    val libraryTab = remember(selectedLibrarySection, showLibraryDownloads) {
        mutableStateOf(
            LibrarySectionTab.entries.firstOrNull { !showLibraryDownloads && it.name.equals(selectedLibrarySection, ignoreCase = true) }
                ?: LibrarySectionTab.DOWNLOADS
        )
    }
    val pendingMedia = remember(pendingDownloadMedia) { mutableStateOf(pendingDownloadMedia) }
    val quality = remember(selectedDownloadQuality) { mutableStateOf<DownloadQualityOption?>(selectedDownloadQuality) }
    val chosenGenre = remember { mutableStateOf("") }
    LaunchedEffect(chosenGenre.value) {
        if (chosenGenre.value.isNotBlank()) {
            neliViewModel.openGenreFilter(chosenGenre.value)
            chosenGenre.value = ""
        }
    }
    // The cast sheet the tab body asks for is HomeScreen's, opened through onOpenCast.
    val castRequested = remember { mutableStateOf(false) }
    LaunchedEffect(castRequested.value) {
        if (castRequested.value) {
            onOpenCast()
            castRequested.value = false
        }
    }
    // The tab body opens and closes search on its own flag; HomeScreen follows it, so the top bar
    // with the premium crown and the cast button shows while search is open.
    LaunchedEffect(searchOpen.value) {
        if (searchOpen.value != isSearchOpen) onSearchOpenChange(searchOpen.value)
    }
    Column {
        // On phones the tab header holds the search control while search is closed; on TV the top
        // bar's field opens it.
        if (!isTvDevice && !searchOpen.value) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = { onSearchToggled(searchOpen, query) }, modifier = Modifier.testTag("home_search_button"), content = lambda1229771812)
            }
        }
        HomeScreenContent(
            query, remember { mutableStateOf("") }, searchOpen, onPlayMedia, onLiveChannelSelected, LocalContext.current,
            rememberUpdatedState(downloads), neliViewModel, isTvDevice, adminSmsText, libraryTab, chosenGenre,
            isPremiumUser, isCastConnected, castRequested, onChannelSelected, onPickMedia,
            rememberUpdatedState(isOfflineMode), rememberUpdatedState(mediaCatalog), rememberUpdatedState(episodesCatalog),
            rememberUpdatedState(liveChannels), rememberUpdatedState(selectedTab), rememberUpdatedState(watchlistIds),
            rememberUpdatedState(isRefreshingDiscovery), rememberUpdatedState(selectedLiveCategory), rememberUpdatedState(isRefreshingLiveTv),
            rememberUpdatedState(lockedChannelIds), rememberUpdatedState(areAllChannelsLocked), rememberUpdatedState(adminBannerPlacement),
            rememberUpdatedState(catalogRotationSeed), rememberUpdatedState(discoverySearchQuery), rememberUpdatedState(downloadProgress),
            rememberUpdatedState(downloadedIds), rememberUpdatedState(downloadingIds), rememberUpdatedState(watchlistItems),
            rememberUpdatedState(downloadBannerMessage.orEmpty()), pendingMedia, quality, rememberUpdatedState(currentUser),
            rememberUpdatedState(authError.orEmpty()), rememberUpdatedState(isAuthLoading), rememberUpdatedState(firebaseConfig),
            rememberUpdatedState(usernameUpdateMessage.orEmpty()), onLiveTabChannelSelected
        )
    }
}

// Builds the main content of the home screen inside a box, choosing a tab body by state and
// wiring the callbacks for each tab.
@Composable
fun HomeScreenContent(show: MutableState<String>, searchText: MutableState<String>, scope: MutableState<Boolean>, playMediaItem: (MediaContent) -> Unit, playChannel: (LiveChannel) -> Unit, continueWatching: Context, ctx: State<List<DownloadedItemEntity>>, selectedTabIndex: NeliViewModel, resolveAndPlayChannel: Boolean, contentHorizontalPadding: String, libraryTab: MutableState<LibrarySectionTab>, previewUiState: MutableState<String>, resolvingPlaybackState: Boolean, carimbando: Boolean, previewOption: MutableState<Boolean>, startQualityDownload: (LiveChannel) -> Unit, startDownload: () -> Unit, fabVisible: State<Boolean>, filteredMovies: State<List<MediaContent>>, searchSeries: State<List<EpisodeItem>>, filteredChannels: State<List<LiveChannel>>, libSubTab: State<BottomNavTab>, recentSearches: State<Set<String>>, isConnected: State<Boolean>, currentPlayId: State<String>, isPlaying: State<Boolean>, favoriteIds: State<Set<String>>, libAutoProgress: State<Boolean>, libReverse: State<AdminBannerPlacement>, libFilterType: State<Long>, libSourceSelectedId: State<String>, downloadProgress: State<Map<String, Int>>, libRecentIds: State<Set<String>>, seriesEpisodeHandoffIds: State<Set<String>>, selectedTitle: State<List<WatchlistItemEntity>>, accountEmail: State<String>, activeDownload: MutableState<MediaContent?>, downloadQuality: MutableState<DownloadQualityOption?>, user: State<UserAccountEntity?>, userId: State<String>, isRegistrationOpen: State<Boolean>, firebaseConfig: State<FirebaseConfigEntity>, userIp: State<String>, liveTabChannelTap: (LiveChannel) -> Unit) {
    // The box fills all available width and height and places its children at the top start
    // corner; everything below is emitted as a child of it, so the library screen and its download
    // dialog are stacked inside this same box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        // When the helper given scope returns true, the search view replaces the tab body entirely
        // and libSubTab is not consulted; otherwise the else branch picks one screen by tab.
        if (isFlagSet(scope)) {
            // s and function1 form a value and change-callback pair built from show;
            // lambda264lambda26322lambda20 and remember1 form the same kind of pair for
            // searchText.
            val s = searchText(show)
            // The key is the show holder itself, so the lambda survives recompositions caused by
            // edits that keep the same holder object.
            val function1 = remember(show) { { value: String -> storeSearchQuery(show, value) }
             }
            val lambda264lambda26322lambda20 = searchText(searchText)
            val remember1 = remember(searchText) { { value: String -> storeGenreFilter(searchText, value) }
             }
            // The three result lists are read once here and passed as plain values; the same
            // movie, series and channel helpers are called again inside the tab branches below.
            val filteredMovies1 = readMediaItems(filteredMovies)
            val searchSeries1 = readEpisodeItems(searchSeries)
            val filteredChannels1 = readLiveChannels(filteredChannels)
            // Besides the chosen item, this callback hands scope, the flag tested above, to its
            // helper; both scope and playMediaItem are keys, so replacing either object rebuilds
            // the lambda.
            val remember3 = remember(scope, playMediaItem) { { value: MediaContent -> onMediaSelectedAndClose(playMediaItem, scope, value) }
             }
            val remember4 = remember(playChannel) { { value: LiveChannel -> onLiveChannelSelected(playChannel, value) }
             }
            SearchTabContent(
                s,
                function1,
                lambda264lambda26322lambda20,
                remember1,
                filteredMovies1,
                searchSeries1,
                filteredChannels1,
                remember3,
                remember4,
            )
        } else {
            // Built outside the when so one instance is shared by the home, library and account
            // screens; remember calls inside a branch are dropped when another tab is selected and
            // rebuilt on return, but this one stays while any tab in the else branch is shown.
            val remember5 = remember(continueWatching, ctx, playChannel, playMediaItem) { { value: ContinueWatchingEntry -> onContinueWatchingClick(continueWatching, playChannel, playMediaItem, ctx, value) }
             }
            // Exactly one screen is composed per pass, chosen by the value derived from libSubTab;
            // switching tabs removes the previous screen and its remembered callbacks from
            // composition.
            when (readBottomNavTab(libSubTab)) {
                BottomNavTab.HOME -> {
                    val plusMovies = readMediaItems(filteredMovies)
                    val currentLiveChannelId = readFavoriteIds(recentSearches)
                    val watchlistAddFlow = isNavigationVisible(isConnected)
                    // The list state object comes from the view model rather than from remember,
                    // so it is not lost when this branch leaves composition on a tab switch.
                    val stateFlow = selectedTabIndex.homeMoviesListState
                    // Parameterless callbacks such as this one call a helper with only the
                    // captured objects; their keys list exactly those objects, so a new view model
                    // object rebuilds every callback that uses it.
                    val remember6 = remember(selectedTabIndex) { { refreshDiscoveryFromEmpty(selectedTabIndex) }
                     }
                    // A title opens its details after the opening ad, which TV (resolveAndPlayChannel)
                    // never shows.
                    val remember7 = remember(continueWatching, resolveAndPlayChannel, selectedTabIndex) { { value: MediaContent -> onMediaClicked(continueWatching, resolveAndPlayChannel, selectedTabIndex, value) }
                     }
                    // remember8 needs the Context parameter continueWatching, playChannel and the
                    // downloads holder ctx in addition to the item, and all three are keys.
                    val remember8 = remember(continueWatching, ctx, playChannel) { { value: MediaContent -> playOfflineAwareMedia(continueWatching, playChannel, ctx, value) }
                     }
                    val remember9 = remember(selectedTabIndex) { { value: MediaContent -> toggleWatchlistMedia(selectedTabIndex, value) }
                     }
                    val openSeriesOptions = remember(scope, selectedTabIndex) { { selectDiscoveryTabClosing(selectedTabIndex, scope) }
                     }
                    val remember11 = remember(scope, selectedTabIndex) { { selectLiveTvTabClosing(selectedTabIndex, scope) }
                     }
                    val seriesEpisodeHint = remember(libraryTab, scope, selectedTabIndex) { { openWatchedLibrary(selectedTabIndex, libraryTab, scope) }
                     }
                    // The trailer callback receives a String and passes it along with scope and
                    // previewUiState, the same preview holder that the discovery callback
                    // remember19 captures.
                    val handleHomeHeroTrailer = remember(scope, previewUiState) { { value: String -> chooseGenreAndClose(scope, previewUiState, value) }
                     }
                    // Arguments are positional, so their order must match the parameter list of
                    // NeliplayMovieHomeTab; resolveAndPlayChannel and contentHorizontalPadding are
                    // passed straight through from this function's parameters.
                    NeliplayMovieHomeTab(
                        plusMovies,
                        currentLiveChannelId,
                        watchlistAddFlow,
                        resolveAndPlayChannel,
                        contentHorizontalPadding,
                        remember6,
                        remember7,
                        remember8,
                        remember9,
                        remember5,
                        openSeriesOptions,
                        remember11,
                        seriesEpisodeHint,
                        handleHomeHeroTrailer,
                        stateFlow,
                    )
                }
                BottomNavTab.LIVE_TV -> {
                    // Values read in the home branch are not in scope here, so the live tab
                    // repeats its own reads of channels and movies and adds the current play id.
                    val filteredChannels2 = readLiveChannels(filteredChannels)
                    val plusMovies2 = readMediaItems(filteredMovies)
                    val mainPlane = readSelectedSection(currentPlayId)
                    val channelsLoadState = selectedTabIndex.homeLiveTvListState
                    // fabVisible feeds isChannelLoading2 here and watchlistAddFlow3 in the library
                    // branch through the same helper, so both screens receive the same flag.
                    val isChannelLoading2 = isNavigationVisible(fabVisible)
                    val supportDiagnostics2 = isNavigationVisible(isPlaying)
                    val supportAdButtonVisible2 = readFavoriteIds(favoriteIds)
                    val supportSpeedCheckError2 = isNavigationVisible(libAutoProgress)
                    // remember12 captures only previewOption, the Boolean holder, so it is not
                    // rebuilt when the view model object changes.
                    val remember12 = remember(previewOption) { { showGenreSheet(previewOption) }
                     }
                    val remember13 = remember(scope, selectedTabIndex) { { openDiscoveryTabFromBanner(selectedTabIndex, scope) }
                     }
                    val preparePushAd = remember(scope, selectedTabIndex) { { openDiscoveryTabFromSheet(selectedTabIndex, scope) }
                     }
                    val onSupportAdError3 = remember(selectedTabIndex) { { value: MediaContent -> openMediaDetailsFromList(selectedTabIndex, value) }
                     }
                    val showAdMobInterstitialAd = remember(selectedTabIndex) { { refreshLiveTvFeed(selectedTabIndex) }
                     }
                    val onSupportDiagnostics = remember(libraryTab, selectedTabIndex) { { openDownloadsLibrary(selectedTabIndex, libraryTab) }
                     }
                    val openInAppBrowser = remember(selectedTabIndex) { { value: String -> selectLiveCategory(selectedTabIndex, value) }
                     }
                    val resolveAndPlayChannel2 = remember(liveTabChannelTap) { { value: LiveChannel -> onLiveChannelClick(liveTabChannelTap, value) }
                     }
                    // The caller's flags resolveAndPlayChannel, resolvingPlaybackState and
                    // carimbando go in unchanged beside the values read above, so their positions
                    // must line up with LiveTvHomeTab's parameters.
                    LiveTvHomeTab(
                        filteredChannels2,
                        plusMovies2,
                        mainPlane,
                        channelsLoadState,
                        isChannelLoading2,
                        supportDiagnostics2,
                        resolveAndPlayChannel,
                        resolvingPlaybackState,
                        supportAdButtonVisible2,
                        supportSpeedCheckError2,
                        carimbando,
                        remember12,
                        remember13,
                        preparePushAd,
                        onSupportAdError3,
                        showAdMobInterstitialAd,
                        onSupportDiagnostics,
                        openInAppBrowser,
                        resolveAndPlayChannel2,
                        contentHorizontalPadding,
                        libReverse.value,
                    )
                }
                // The discovery branch takes two list states from the view model, one for explore
                // and one for search, alongside values read from libFilterType and
                // libSourceSelectedId.
                BottomNavTab.DISCOVERY -> {
                    val plusMovies3 = readMediaItems(filteredMovies)
                    val filteredChannels3 = readLiveChannels(filteredChannels)
                    val seekbarContainer = readLongValue(libFilterType)
                    val watchlistAddFlow2 = isNavigationVisible(isConnected)
                    val tabUiState = selectedTabIndex.discoveryExploreListState
                    val searchResults = selectedTabIndex.discoverySearchListState
                    val selectedCategory2 = readSelectedSection(libSourceSelectedId)
                    // remember14 takes a String while loadDiscoveryReels and refreshDiscoveryFeed
                    // take nothing; all three capture only the view model, so it is their only
                    // key.
                    val remember14 = remember(selectedTabIndex) { { value: String -> updateDiscoverySearch(selectedTabIndex, value) }
                     }
                    val loadDiscoveryReels = remember(selectedTabIndex) { { refreshDiscoveryCatalog(selectedTabIndex) }
                     }
                    val refreshDiscoveryFeed = remember(selectedTabIndex) { { rotateDiscoveryMovies(selectedTabIndex) }
                     }
                    val remember17 = remember(playMediaItem) { { value: MediaContent -> onMediaClick(playMediaItem, value) }
                     }
                    val remember18 = remember(playChannel) { { value: LiveChannel -> onChannelClick(playChannel, value) }
                     }
                    val remember19 = remember(previewUiState) { { value: String -> chooseGenreFromSheet(previewUiState, value) }
                     }
                    NeliplayInstagramDiscoveryScreen(plusMovies3, filteredChannels3, seekbarContainer, watchlistAddFlow2, resolveAndPlayChannel, tabUiState, searchResults, selectedCategory2, remember14, loadDiscoveryReels, refreshDiscoveryFeed, remember17, remember18, remember19)
                }
                BottomNavTab.LIBRARY -> {
                    // libraryTabState and remember20 are the current section and the setter for
                    // the libraryTab holder, which seriesEpisodeHint and loginAccount also
                    // capture, so all of them receive one section holder.
                    val libraryTabState = libraryTab(libraryTab)
                    val remember20 = remember(libraryTab) { { value: LibrarySectionTab -> selectLibraryTab(libraryTab, value) }
                     }
                    // ctx holds the list of downloaded items; it is read here for the library
                    // screen and again in the account branch for the completed count.
                    val downloadedItems = readDownloadedItems(ctx)
                    val downloadProgress1 = readGenreIndex(downloadProgress)
                    val libRecentIds1 = readFavoriteIds(libRecentIds)
                    val seriesEpisodeHandoffIds1 = readFavoriteIds(seriesEpisodeHandoffIds)
                    val selectedTitle1 = readWatchlistItems(selectedTitle)
                    val plusMovies4 = readMediaItems(filteredMovies)
                    val watchlistAddFlow3 = isNavigationVisible(fabVisible)
                    val accountEmail1 = readSelectedSection(accountEmail)
                    val importWatchlistFromDevice = remember(selectedTabIndex) { { dismissDownloadBanner(selectedTabIndex) }
                     }
                    // remember without keys keeps the first lambda for as long as this branch
                    // stays composed; it passes the item together with activeDownload, the holder
                    // whose value decides below whether the quality dialog appears.
                    val remember22 = remember { { value: MediaContent -> setPendingMedia(activeDownload, value) }
                     }
                    val remember23 = remember(selectedTabIndex) { { value: String -> pauseDownload(selectedTabIndex, value) }
                     }
                    val pauseSeriesDownload = remember(selectedTabIndex) { { value: DownloadedItemEntity -> retryDownload(selectedTabIndex, value) }
                     }
                    val deleteSeriesDownload = remember(selectedTabIndex) { { value: String -> cancelDownload(selectedTabIndex, value) }
                     }
                    // Both download callbacks capture the Context parameter continueWatching and
                    // startQualityDownload; startDownloadWithHls also captures the downloads
                    // holder ctx, and every captured object is a key.
                    val playOfflineStream = remember(continueWatching, startQualityDownload) { { value: DownloadedItemEntity -> playDownloadedItem(continueWatching, startQualityDownload, value) }
                     }
                    val startDownloadWithHls = remember(continueWatching, ctx, startQualityDownload) { { value: MediaContent -> playOfflineAwareDownload(continueWatching, startQualityDownload, ctx, value) }
                     }
                    val onSeasonEpisodesPlay2 = remember(selectedTabIndex) { { value: String -> deleteDownload(selectedTabIndex, value) }
                     }
                    val recentSearchTerms = remember(playChannel, selectedTabIndex) { { value: WatchlistItemEntity -> openWatchlistItem(playChannel, selectedTabIndex, value) }
                     }
                    val clearEmbeddedPlaybackFailure = remember(selectedTabIndex) { { value: WatchlistItemEntity -> removeWatchlistItem(selectedTabIndex, value) }
                     }
                    val setShowChannelList2 = remember(playMediaItem) { { value: MediaContent -> onMediaSelected(playMediaItem, value) }
                     }
                    val onSearchTextChange2 = remember(scope, selectedTabIndex) { { openDiscoveryTabFromMenu(selectedTabIndex, scope) }
                     }
                    // backupLauncher captures the BoxScope receiver through this@Box along with
                    // the activity result launcher startDownload; only the launcher is a key.
                    val backupLauncher = remember(startDownload) { { startDownload() }
                     }
                    // The final argument is the view model's downloads list state, passed directly
                    // like the other view model list states so it is kept across tab switches.
                    NeliplayLibraryScreen(
                        libraryTabState,
                        remember20,
                        downloadedItems,
                        downloadProgress1,
                        libRecentIds1,
                        seriesEpisodeHandoffIds1,
                        selectedTitle1,
                        plusMovies4,
                        watchlistAddFlow3,
                        resolveAndPlayChannel,
                        accountEmail1,
                        importWatchlistFromDevice,
                        remember22,
                        remember23,
                        pauseSeriesDownload,
                        deleteSeriesDownload,
                        playOfflineStream,
                        startDownloadWithHls,
                        onSeasonEpisodesPlay2,
                        remember5,
                        recentSearchTerms,
                        clearEmbeddedPlaybackFailure,
                        setShowChannelList2,
                        onSearchTextChange2,
                        backupLauncher,
                        selectedTabIndex.libraryDownloadsListState
                    )
                    // The dialog is composed only while the value read from activeDownload is
                    // non-null; null means no dialog and none of the dialog callbacks are built.
                    val activeDownload1 = selectedMedia(activeDownload)
                    if (activeDownload1 != null) {
                        // Because activeDownload1 is a local val, the null check smart-casts it,
                        // and title and remember27 both use this one item read in this pass.
                        val title = activeDownload1.title
                        val previewOption2 = selectedQuality(downloadQuality)
                        // remember26 and remember28 have no keys; they capture the downloadQuality
                        // and activeDownload holders, the same holders previewOption2 and
                        // activeDownload1 were read from.
                        val remember26 = remember { { value: DownloadQualityOption -> setQualityChoice(downloadQuality, value) }
                         }
                        // activeDownload1 is a key, so a different item rebuilds the confirm
                        // callback with that item; the callback also receives the activeDownload
                        // holder, fabVisible, resolveAndPlayChannel and the view model.
                        val remember27 = remember(continueWatching, fabVisible, resolveAndPlayChannel, selectedTabIndex, activeDownload1) { { value: DownloadQualityOption -> onQualityChosen(continueWatching, resolveAndPlayChannel, selectedTabIndex, activeDownload1, activeDownload, fabVisible, value) }
                         }
                        val remember28 = remember { { clearPendingContent(activeDownload) }
                         }
                        // The second argument is fixed to false here, while the title and the
                        // value read from downloadQuality come from the reads above.
                        DownloadQualityDialog(
                            title,
                            false,
                            previewOption2,
                            remember26,
                            remember27,
                            remember28,
                        )
                    }
                }
                BottomNavTab.ACCOUNT -> {
                    // findActivity runs once per Context object and its result is cached, so
                    // recompositions of the account tab reuse it; linkFacebookAccount is keyed on
                    // that result.
                    val activity2 = remember(continueWatching) { AuthenticationRepository.findActivity(continueWatching)
                     }
                    val user1 = readUserAccount(user)
                    val userId1 = readSelectedSection(userId)
                    val isRegistrationOpen1 = isNavigationVisible(isRegistrationOpen)
                    val firebaseConfig1 = firebaseConfig.value
                    val selectedTitle2 = readWatchlistItems(selectedTitle)
                    // For example, entries with statuses COMPLETED, DOWNLOADING and COMPLETED give
                    // a count of 2; the string match is exact, so a differently cased status is
                    // not counted, and an empty list gives 0.
                    val enumEntries = readDownloadedItems(ctx)
                    // Only finished downloads are counted
                    val downloadedCount = enumEntries.count { it.downloadStatus == "COMPLETED" }
                    val userIp1 = readSelectedSection(userIp)
                    // linkFacebookAccount receives the view model, the found activity and the
                    // Context together, and a change in any of the three builds a new lambda.
                    val linkFacebookAccount = remember(selectedTabIndex, activity2, continueWatching) { { signInWithGoogle(selectedTabIndex, activity2, continueWatching) }
                     }
                    val logoutAccount = remember(selectedTabIndex) { { signOut(selectedTabIndex) }
                     }
                    val loadUserWatchlistSuccess = remember(selectedTabIndex) { { onClearAuthError(selectedTabIndex) }
                     }
                    // registerAccount is the only two-argument callback here; it forwards the
                    // String and the Boolean with the view model.
                    val registerAccount = remember(selectedTabIndex) { { s: String, enabled: Boolean -> onNetworkPreferenceChanged(selectedTabIndex, s, enabled) }
                     }
                    // loginAccount receives a LibrarySectionTab value plus the libraryTab holder
                    // and scope, so the section holder and the search flag used elsewhere in this
                    // function reach its helper.
                    val loginAccount = remember(libraryTab, scope, selectedTabIndex) { { value: LibrarySectionTab -> onLibrarySectionSelected(selectedTabIndex, libraryTab, scope, value) }
                     }
                    val updateAccountPrefs = remember(selectedTabIndex) { { value: String -> onUsernameChanged(selectedTabIndex, value) }
                     }
                    val refreshLiveChannelsList1 = remember(selectedTabIndex) { { onUsernameMessageCleared(selectedTabIndex) }
                     }
                    // remember5 reappears here as the ContinueWatchingEntry callback, and
                    // downloadedCount is the only value computed in this function rather than read
                    // through a helper.
                    NeliplayMovieAccountScreen(
                        user1,
                        userId1,
                        isRegistrationOpen1,
                        firebaseConfig1,
                        selectedTitle2,
                        downloadedCount,
                        resolvingPlaybackState,
                        resolveAndPlayChannel,
                        userIp1,
                        linkFacebookAccount,
                        logoutAccount,
                        loadUserWatchlistSuccess,
                        registerAccount,
                        remember5,
                        loginAccount,
                        updateAccountPrefs,
                        refreshLiveChannelsList1,
                        selectedTabIndex.savedAccounts.collectAsState().value,
                        selectedTabIndex::switchAccount,
                    )
                }
            }
        }
    }
}

/*
 * Top-level private helpers that the home screen's callbacks hand their work to. Each one takes
 * Compose state holders, a NeliViewModel or a playback callback, and then writes state, forwards
 * to the view model, or builds a LiveChannel for the player. Playback helpers use
 * OfflineDownloadManager.resolveOfflineAwareChannel with the downloaded-items list read from a
 * State when the click happens, so a downloaded copy can replace streaming. Many helpers close a
 * sheet by setting a Boolean state to false before they switch the bottom tab or pass on a
 * selection. Downloads go through a pending-media and quality step that may wait for a rewarded
 * ad.
 */
private fun storeSearchQuery(state: MutableState<String>, it: String) { state.value = it }
private fun storeGenreFilter(state: MutableState<String>, it: String) { state.value = it }
/**
 * The visibility flag is cleared before the selection is passed on, so the close is recorded
 * before the callback runs.
 */
private fun onMediaSelectedAndClose(function: (MediaContent) -> Unit, state: MutableState<Boolean>, media: MediaContent) {
    state.value = false
    function(media)
}
private fun onLiveChannelSelected(function: (LiveChannel) -> Unit, ch: LiveChannel) { function(ch) }
/**
 * Turns a continue-watching entry into playback by trying four cases in order. A non-series
 * catalogue item with a stream URL goes through the offline-aware resolver. Failing that, an entry
 * with its own stream URL becomes an ad-hoc LiveChannel. Failing that, a catalogue item that was
 * found goes to the media callback. Failing that, a live broadcast is looked up by id. If no case
 * matches, the click does nothing.
 */
private fun onContinueWatchingClick(
    context: Context,
    function: (LiveChannel) -> Unit,
    function1: (MediaContent) -> Unit,
    state: State<List<DownloadedItemEntity>>,
    entry: ContinueWatchingEntry,
) {
            // Falls back to the linked series only when the entry itself is not in the catalogue.
            val media = MediaContentRepository.getMediaById(entry.id)
                ?: entry.seriesId
                    .takeIf { it.isNotBlank() }
                    ?.let { MediaContentRepository.getMediaById(it) }
            when {
                // Catalogue entries play through the offline-aware resolver.
                media != null &&
                    media.streamUrl.isNotBlank() &&
                    !entry.isSeries -> {
                    // The downloaded list is read at click time, so downloads that finished after
                    // the screen was composed are still taken into account.
                    val channel = OfflineDownloadManager.resolveOfflineAwareChannel(
                        context = context,
                        streamingChannel = media.toPlayableChannel(),
                        downloadedItems = state.value,
                    )
                    function(channel)
                }
                // Entries with their own stream URL resume playback directly.
                entry.streamUrl.isNotBlank() -> {
                    // The type check ignores case and looks for ".m3u8" anywhere in the URL, so
                    // ".../index.M3U8?token=x" becomes "hls" and a URL without it becomes "mp4".
                    // seriesId gets the entry's own id only for series entries, while
                    // parentSeriesId always carries entry.seriesId.
                    function(
                        LiveChannel(
                            id = entry.id,
                            name = entry.title,
                            description = entry.lastLineLabel,
                            streamUrl = entry.streamUrl,
                            streamType = when {
                                entry.streamUrl.contains(".m3u8", ignoreCase = true) -> "hls"
                                else -> "mp4"
                            },
                            thumbnailUrl = entry.posterUrl,
                            categories = listOf(if (entry.isSeries) "series" else "movies"),
                            isLiveBroadcast = entry.isLiveBroadcast,
                            parentSeriesId = entry.seriesId,
                            seriesId = if (entry.isSeries) entry.id else "",
                        ),
                    )
                }
                // Reached when the catalogue item exists but is a series or has a blank stream
                // URL, and the entry has no stream URL of its own, so the item is shown through
                // the media callback instead of being played.
                media != null -> function1(media)
                // A null channel lookup leaves the click without any effect.
                entry.isLiveBroadcast ->
                    ChannelRepository.getChannelById(entry.id)?.let(function)
        }
}
private fun refreshDiscoveryFromEmpty(model: NeliViewModel) { model.refreshDiscoveryCatalog(force = true) }
private fun onMediaPlay(function: (MediaContent) -> Unit, media: MediaContent) {
    function(media)
}
/**
 * The player receives whatever resolveOfflineAwareChannel returns for this media and the current
 * downloads, either the streaming channel or one built for a local copy.
 */
private fun playOfflineAwareMedia(context: Context, function: (LiveChannel) -> Unit, state: State<List<DownloadedItemEntity>>, media: MediaContent) {
        function(
            OfflineDownloadManager.resolveOfflineAwareChannel(
                context = context,
                streamingChannel = media.toPlayableChannel(),
                downloadedItems = state.value,
            ),
        )
}
private fun toggleWatchlistMedia(model: NeliViewModel, media: MediaContent) { model.toggleWatchlist(media) }
private fun selectDiscoveryTabClosing(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
private fun selectLiveTvTabClosing(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.LIVE_TV)
}
/**
 * The section is set before the tab switch, so the library opens on WATCHED rather than the
 * section that was last selected there.
 */
private fun openWatchedLibrary(model: NeliViewModel, state: MutableState<LibrarySectionTab>, state1: MutableState<Boolean>) {
    state.value = LibrarySectionTab.WATCHED
    state1.value = false
    model.selectTab(BottomNavTab.LIBRARY)
}
/**
 * Hides the sheet first and then applies the genre, so one tap both closes the sheet and filters.
 */
private fun chooseGenreAndClose(state: MutableState<Boolean>, state1: MutableState<String>, genre: String) {
    state.value = false
    state1.value = genre
}
private fun showGenreSheet(state: MutableState<Boolean>) { state.value = true }
private fun openDiscoveryTabFromBanner(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
private fun openDiscoveryTabFromSheet(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
private fun openMediaDetailsFromList(model: NeliViewModel, media: MediaContent) { model.openMediaDetails(media.id) }
private fun refreshLiveTvFeed(model: NeliViewModel) { model.refreshLiveTvFeed() }
/**
 * Unlike openWatchedLibrary, this changes no sheet flag. It only picks the DOWNLOADS section and
 * then the LIBRARY tab.
 */
private fun openDownloadsLibrary(model: NeliViewModel, state: MutableState<LibrarySectionTab>) {
    state.value = LibrarySectionTab.DOWNLOADS
    model.selectTab(BottomNavTab.LIBRARY)
}
private fun selectLiveCategory(model: NeliViewModel, it: String) { model.selectLiveCategory(it) }
private fun onLiveChannelClick(function: (LiveChannel) -> Unit, ch: LiveChannel) { function(ch) }
private fun updateDiscoverySearch(model: NeliViewModel, it: String) { model.updateDiscoverySearchQuery(it) }
private fun refreshDiscoveryCatalog(model: NeliViewModel) { model.refreshDiscoveryCatalog(force = true) }
private fun rotateDiscoveryMovies(model: NeliViewModel) { model.rotateDiscoveryMovies() }
private fun onMediaClick(function: (MediaContent) -> Unit, media: MediaContent) { function(media) }
private fun onChannelClick(function: (LiveChannel) -> Unit, ch: LiveChannel) { function(ch) }
private fun chooseGenreFromSheet(state: MutableState<String>, genre: String) { state.value = genre }
private fun selectLibraryTab(state: MutableState<LibrarySectionTab>, it: LibrarySectionTab) { state.value = it }
private fun dismissDownloadBanner(model: NeliViewModel) { model.dismissDownloadBanner() }
/**
 * Holds the media that is waiting for a quality choice. onQualityChosen and clearPendingContent
 * set it back to null.
 */
private fun setPendingMedia(state: MutableState<MediaContent?>, media: MediaContent) {
                                    state.value = media
                                }
private fun pauseDownload(model: NeliViewModel, id: String) { model.pauseDownload(id) }
private fun retryDownload(model: NeliViewModel, item: DownloadedItemEntity) { model.retryDownload(item) }
private fun cancelDownload(model: NeliViewModel, id: String) { model.cancelDownload(id) }
/**
 * Builds a non-live channel that points at the downloaded file. The "dl_" prefix turns entity id
 * "42" into "dl_42", so it never equals the same id without the prefix. The category is the
 * lowercased genre, for example "Drama" becomes "drama".
 */
private fun playDownloadedItem(context: Context, function: (LiveChannel) -> Unit, entity: DownloadedItemEntity) {
    val path = OfflineDownloadManager.resolvePlayableUriForDownloadedEntity(context, entity)
    val liveCh = LiveChannel(
        id = "dl_${entity.id}",
        name = entity.title,
        description = "${entity.genre} • ${entity.duration} • Offline In-App Playback",
        streamUrl = path,
        streamType = if (path.endsWith(".m3u8", ignoreCase = true)) "hls" else "mp4",
        thumbnailUrl = entity.posterUrl,
        categories = listOf(entity.genre.lowercase()),
        isLiveBroadcast = false,
    )
    function(liveCh)
}
private fun playOfflineAwareDownload(context: Context, function: (LiveChannel) -> Unit, state: State<List<DownloadedItemEntity>>, media: MediaContent) {
        function(
            OfflineDownloadManager.resolveOfflineAwareChannel(
                context = context,
                streamingChannel = media.toPlayableChannel(),
                downloadedItems = state.value,
            ),
        )
}
private fun deleteDownload(model: NeliViewModel, id: String) { model.deleteDownload(id) }
/**
 * Live channels are checked first, so an id found in both repositories plays the channel. If only
 * the catalogue has the id, its details open. If neither has it, nothing happens.
 */
private fun openWatchlistItem(function: (LiveChannel) -> Unit, model: NeliViewModel, wItem: WatchlistItemEntity) {
            val liveCh = ChannelRepository.getChannelById(wItem.id)
            if (liveCh != null) {
                function(liveCh)
            } else {
                MediaContentRepository.getMediaById(wItem.id)?.let { media ->
                    model.openMediaDetails(media.id)
                }
            }
}
private fun removeWatchlistItem(model: NeliViewModel, wItem: WatchlistItemEntity) { model.removeWatchlistById(wItem.id) }
private fun onMediaSelected(function: (MediaContent) -> Unit, media: MediaContent) {
    function(media)
}
private fun openDiscoveryTabFromMenu(model: NeliViewModel, state: MutableState<Boolean>) {
    state.value = false
    model.selectTab(BottomNavTab.DISCOVERY)
}
/**
 * Asks the system document picker for any video MIME type. Any exception thrown by launch is
 * caught and dropped, so a failed launch simply shows no picker.
 */
private fun launchVideoPicker(scope: BoxScope, launcher: ManagedActivityResultLauncher<Array<String>, *>) {
                                runCatching { launcher.launch(arrayOf("video/*")) }
}
private fun setQualityChoice(state: MutableState<DownloadQualityOption?>, it: DownloadQualityOption) {
                    state.value = it
                }
/**
 * The pending media is cleared first so the quality sheet closes no matter which branch runs.
 */
private fun onQualityChosen(
    context: Context,
    adFree: Boolean,
    model: NeliViewModel,
    content: MediaContent,
    state: MutableState<MediaContent?>,
    state1: State<Boolean>,
    chosenQuality: DownloadQualityOption,
) {
                    state.value = null

                    val activity = AuthenticationRepository.findActivity(context)
                    // The rewarded ad runs only when an Activity can be found from the context,
                    // state1 is false and the user is not ad-free. Any other combination,
                    // including a context with no Activity, adds the download right away.
                    if (activity != null && !state1.value && !adFree) {
                        // The download is added once the rewarded ad calls back.
                        NeliAdManager.showDownloadRewardedAd(activity) {
                            // The download is added only from inside the ad callback, so if that
                            // callback never runs, no download is queued.
                            addDownloadAfterAd(model, content, chosenQuality)
                        }
                    } else {
                        model.addDownload(content, chosenQuality)
                    }
}
private fun addDownloadAfterAd(model: NeliViewModel, content: MediaContent, option: DownloadQualityOption) {
    model.addDownload(content, option)
}
private fun clearPendingContent(state: MutableState<MediaContent?>) { state.value = null }
/**
 * The Activity is preferred when present; otherwise the plain context is passed to the view model.
 */
private fun signInWithGoogle(model: NeliViewModel, activity: Activity?, context: Context) { model.signInWithGoogle(activity ?: context) }
private fun signOut(model: NeliViewModel) { model.signOutUser() }

/*
 * Turns home-screen UI events into updates of caller-owned Compose state (search visibility,
 * query, library section, selected item, popup flags) and tab changes on the shared NeliViewModel.
 * Each handler first changes the local state through the set and is helpers on the state holders,
 * then, where it navigates, calls selectTab last. Nearly every path closes search so a tab change
 * never leaves the search field open.
 */
private fun onClearAuthError(model: NeliViewModel) {
    model.clearAuthError()
}

private fun onNetworkPreferenceChanged(model: NeliViewModel, mode: String, privateSession: Boolean) {
    model.updateNetworkPreferences(mode, privateSession)
}

private fun onLibrarySectionSelected(
    model: NeliViewModel,
    selectedSection: MutableState<LibrarySectionTab>,
    searchOpen: MutableState<Boolean>,
    section: LibrarySectionTab
) {
    // The library section is set before selectTab, so the library tab opens on the requested
    // section rather than the one last shown.
    setLibraryTab(selectedSection, section)
    setFlag(searchOpen, false)
    model.selectTab(BottomNavTab.LIBRARY)
}

private fun onUsernameChanged(model: NeliViewModel, nextUsername: String) {
    model.updateUsername(nextUsername)
}

private fun onUsernameMessageCleared(model: NeliViewModel) {
    model.clearUsernameUpdateMessage()
}

private fun onBottomTabSelected(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    selectedItem: MutableState<String?>,
    tab: BottomNavTab
) {
    setFlag(searchOpen, false)
    // Unlike onTabSelectedFromNav, this path also resets the selected item to null, so no item
    // stays selected across a bottom-bar tab change.
    selectedItem.value = null
    model.selectTab(tab)
}

private fun onSearchQueryChanged(searchQuery: MutableState<String>, value: String) {
    setSearchQuery(searchQuery, value)
}

// Switches between discovery and home; leaving discovery also clears the search query.
private fun onDiscoveryToggled(
    model: NeliViewModel,
    activeTab: State<BottomNavTab>,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    if (readBottomNavTab(activeTab) == BottomNavTab.DISCOVERY) {
        setFlag(searchOpen, false)
        setSearchQuery(searchQuery, "")
        model.selectTab(BottomNavTab.HOME)
    } else {
        // Entering discovery keeps the current query, so text typed beforehand is still there when
        // discovery opens.
        setFlag(searchOpen, false)
        model.selectTab(BottomNavTab.DISCOVERY)
    }
}

private fun onSearchTextEntered(
    searchQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    value: String
) {
    setSearchQuery(searchQuery, value)
    // Typing reveals the search field when it is hidden; if it is already visible, its state is
    // left untouched.
    if (!isFlagSet(searchOpen)) setFlag(searchOpen, true)
}

private fun onSearchToggled(searchOpen: MutableState<Boolean>, searchQuery: MutableState<String>) {
    // Closing search also empties the query, so the next time it opens it starts blank.
    if (isFlagSet(searchOpen)) {
        setFlag(searchOpen, false)
        setSearchQuery(searchQuery, "")
    } else {
        setFlag(searchOpen, true)
    }
}

private fun onDownloadsOpened(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    selectedSection: MutableState<LibrarySectionTab>
) {
    setFlag(searchOpen, false)
    setLibraryTab(selectedSection, LibrarySectionTab.DOWNLOADS)
    model.selectTab(BottomNavTab.LIBRARY)
}

private fun onHomeReturned(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    setFlag(searchOpen, false)
    setSearchQuery(searchQuery, "")
    model.selectTab(BottomNavTab.HOME)
}

private fun onSyncPromptRequested(
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showSyncPrompt: MutableState<Boolean>
) {
    // Search is closed and cleared before the sync prompt is shown, so the prompt never appears
    // alongside an open search.
    setFlag(searchOpen, false)
    setSearchQuery(searchQuery, "")
    setFlag(showSyncPrompt, true)
}

private fun onPopupShown(showPopup: MutableState<Boolean>) {
    setFlag(showPopup, true)
}

private fun onTabSelectedFromNav(
    model: NeliViewModel,
    searchOpen: MutableState<Boolean>,
    tab: BottomNavTab
) {
    setFlag(searchOpen, false)
    model.selectTab(tab)
}

private fun onDownloadCompletePopupDismissed(
    model: NeliViewModel,
    selectedSection: MutableState<LibrarySectionTab>
) {
    // The completed-download popup is dismissed first, then the user is sent to the library's
    // downloads section.
    OfflineDownloadManager.dismissCompletedPopup()
    setLibraryTab(selectedSection, LibrarySectionTab.DOWNLOADS)
    model.selectTab(BottomNavTab.LIBRARY)
}

/*
 * Top-level private helpers hold the home screen's event handling; every piece of Compose state is
 * passed in by the caller, so these functions only create, read or write it. Selecting a channel
 * goes through three steps in order: a repeat-tap filter, a lock check through NeliAdminManager,
 * and then either casting or an optional opening ad before onPlay runs. A lock puts the channel
 * into both the locked and pending states, where it stays until onChannelUnlocked or
 * clearChannelSelection resets them. Media and detail handlers pass playables through
 * OfflineDownloadManager so that downloaded copies can be resolved, and they always close details
 * before changing the genre or tab.
 */
// Callbacks and state accessors of the home screen: search, filters, channel playback and
// locking, and downloads.

// Callbacks that do nothing.
private fun noOp() {}
private fun noOpSecondary() {}

private fun ignoreLibraryUris(uris: List<android.net.Uri>) {}

/**
 * An empty list is dropped here, so onPicked only ever receives at least one URI.
 */
private fun onUrisPicked(onPicked: (List<android.net.Uri>) -> Unit, uris: List<android.net.Uri>) {
    if (uris.isNotEmpty()) {
        onPicked(uris)
    }
}

/**
 * Details open at once when ads are disabled or no activity can be found from the context;
 * otherwise they open only from the callback of the opening ad.
 */
private fun onMediaClicked(context: Context, adsDisabled: Boolean, model: NeliViewModel, media: MediaContent) {
    // Make sure the item is in the catalog
    MediaContentRepository.ensureMediaInCatalog(media)
    val activity = AuthenticationRepository.findActivity(context)
    if (!adsDisabled && activity != null) {
        NeliAdManager.showChannelOpeningAd(activity, media.title, media.id) {
            model.openMediaDetails(media.id)
        }
    } else {
        model.openMediaDetails(media.id)
    }
}

/**
 * The initial values are an empty search, "All" for both filters, cleared flags, no genre and the
 * Downloads library tab.
 */
private fun searchTextState() = mutableStateOf("")

private fun searchText(state: MutableState<String>): String = state.value

private fun categoryFilterState() = mutableStateOf("All")

private fun categoryFilter(state: MutableState<String>): String = state.value

private fun sourceFilterState() = mutableStateOf("All")

private fun sourceFilter(state: MutableState<String>): String = state.value

private fun flagState() = mutableStateOf(false)

private fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedGenreState() = mutableStateOf<String?>(null)

private fun selectedGenre(state: MutableState<String?>): String? = state.value

private fun libraryTabState() = mutableStateOf(LibrarySectionTab.DOWNLOADS)

private fun libraryTab(state: MutableState<LibrarySectionTab>): LibrarySectionTab = state.value

private fun bannerFlagState() = mutableStateOf(false)

private fun isBannerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setBannerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun lockedChannel(state: MutableState<LiveChannel?>): LiveChannel? = state.value

private fun pendingChannel(state: MutableState<LiveChannel?>): LiveChannel? = state.value

private fun lastChannelId(state: MutableState<String?>): String? = state.value

private fun lastClickTime(state: MutableLongState): Long = state.longValue

private fun selectedMedia(state: MutableState<MediaContent?>): MediaContent? = state.value

private fun selectedQuality(state: MutableState<DownloadQualityOption?>): DownloadQualityOption? = state.value

/**
 * A tap that passes the repeat filter and the lock check ends in exactly one of three ways:
 * casting, playing after the ad, or playing directly.
 */
private fun onChannelSelected(
    bypassLock: Boolean,
    context: Context,
    castEnabled: Boolean,
    onPlay: (LiveChannel) -> Unit,
    lastChannelIdState: MutableState<String?>,
    lastClickTimeState: MutableLongState,
    userAccountState: State<UserAccountEntity?>,
    lockedChannelState: MutableState<LiveChannel?>,
    pendingChannelState: MutableState<LiveChannel?>,
    ch: LiveChannel
) {
    // A single timestamp is used for both the repeat-tap window and the lock check, so the two
    // agree on the same moment.
    val now = System.currentTimeMillis()

    // Ignore a repeated tap on the same channel within 700 ms
    if (ch.id == lastChannelIdState.value && (now - lastClickTimeState.longValue) < 700L) {
        return
    }

    // These are recorded before the lock check, so a tap on a locked channel also starts the
    // repeat window.
    lastChannelIdState.value = ch.id
    lastClickTimeState.longValue = now

    // The "file:" check ignores case. Local items skip both the lock check and the opening ad.
    val isOfflineDownloadOrLocalPlayback = ch.id.startsWith("dl_") || ch.streamUrl.startsWith("file:", ignoreCase = true)

    // Lock check: only live broadcasts that are not downloaded or local playback can be locked
    if (!isOfflineDownloadOrLocalPlayback && ch.isLiveBroadcast && NeliAdminManager.isChannelLockedForUser(
            ch.id,
            ch,
            userAccountState.value,
            bypassLock,
            now,
            context
        )
    ) {
        // Playback stops here. Both states keep the channel until onChannelUnlocked or
        // clearChannelSelection clears them.
        lockedChannelState.value = ch
        pendingChannelState.value = ch
        return
    }

    // A channel that passes the checks clears any lock left from an earlier tap.
    lockedChannelState.value = null
    pendingChannelState.value = null

    // Casting takes precedence and never shows the opening ad.
    if (castEnabled) {
        NeliCastManager.startCastingMedia(
            ch,
            userAccountState.value,
            context
        )
    } else {
        val activity = AuthenticationRepository.findActivity(context)
        // The ad is shown only when an activity exists, the item is not local and the device is
        // not a television; play then happens in the ad's completion callback.
        if (activity != null && !isOfflineDownloadOrLocalPlayback && !NeliTvDetector.isTelevision(context)) {
            NeliAdManager.showChannelOpeningAd(activity, ch.name, ch.id) {
                onPlay(ch)
            }
        } else {
            onPlay(ch)
        }
    }
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clearChannelSelection(
    lockedChannelState: MutableState<LiveChannel?>,
    pendingChannelState: MutableState<LiveChannel?>
) {
    lockedChannelState.value = null
    pendingChannelState.value = null
}

/**
 * Lock state, the picker and the search text are all reset before play, so nothing from the unlock
 * flow is left showing.
 */
private fun onChannelUnlocked(
    onPlay: (LiveChannel) -> Unit,
    lockedChannelState: MutableState<LiveChannel?>,
    pendingChannelState: MutableState<LiveChannel?>,
    pickerOpenState: MutableState<Boolean>,
    searchTextState: MutableState<String>,
    unlockedChannel: LiveChannel
) {
    lockedChannelState.value = null
    pendingChannelState.value = null
    pickerOpenState.value = false
    searchTextState.value = ""
    onPlay(unlockedChannel)
}

private fun hideBanner(bannerState: MutableState<Boolean>) {
    bannerState.value = false
}

/**
 * The banner and flag are always cleared. The dialog opens only when showBanner is false.
 */
private fun dismissOverlays(
    showBanner: Boolean,
    bannerState: MutableState<Boolean>,
    flagSet: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>
) {
    bannerState.value = false
    flagSet.value = false
    if (!showBanner) {
        dialogOpen.value = true
    }
}

private fun onChannelPicked(
    onPlay: (LiveChannel) -> Unit,
    selectedCh: LiveChannel
) {
    onPlay(selectedCh)
}

private fun closeAndGoHome(
    model: NeliViewModel,
    dialogOpen: MutableState<Boolean>,
    flagSet: MutableState<Boolean>
) {
    // The dialog and flag are cleared before the tab switch, so Home is not shown with them still
    // open.
    dialogOpen.value = false
    flagSet.value = false
    model.selectTab(BottomNavTab.HOME)
}

/**
 * Only the first matching branch runs. Example: with a genre set and the flag true, the first back
 * clears the genre, the second clears the flag and search, and the third selects Home.
 */
private fun onBackPressed(
    content: MediaContent?,
    onClose: (() -> Unit)?,
    model: NeliViewModel,
    genreState: MutableState<String?>,
    flagState: MutableState<Boolean>,
    searchTextState: MutableState<String>
) {
    when {
        content != null -> {
            if (onClose != null) {
                onClose()
            }
            model.navigateBackFromMediaDetails()
        }
        genreState.value != null -> {
            genreState.value = null
        }
        flagState.value -> {
            flagState.value = false
            searchTextState.value = ""
        }
        else -> {
            model.selectTab(BottomNavTab.HOME)
        }
    }
}

private fun onPlayableSelected(
    context: Context,
    onPlay: ((LiveChannel) -> Unit)?,
    onPlayFallback: (LiveChannel) -> Unit,
    offlineState: State<List<DownloadedItemEntity>>,
    playable: LiveChannel
) {
    // The resolution uses the current snapshot of downloaded items, so items downloaded later are
    // not seen by this call.
    val offlinePlayable = OfflineDownloadManager.resolveOfflineAwareChannel(
        context,
        playable,
        offlineState.value
    )
    // invoke returns Unit, which is non-null, so the fallback runs only when onPlay is null.
    onPlay?.invoke(offlinePlayable) ?: onPlayFallback(offlinePlayable)
}

/**
 * onClose runs first, then back navigation. A null onClose just skips to the navigation.
 */
private fun onCloseDetails(onClose: (() -> Unit)?, model: NeliViewModel) {
    onClose?.invoke()
    model.navigateBackFromMediaDetails()
}

private fun onPlayableResolved(
    context: Context,
    onPlay: (LiveChannel) -> Unit,
    offlineState: State<List<DownloadedItemEntity>>,
    playable: LiveChannel
) {
    onPlay(OfflineDownloadManager.resolveOfflineAwareChannel(context, playable, offlineState.value))
}

private fun toggleWatchlist(model: NeliViewModel, media: MediaContent) {
    model.toggleWatchlist(media)
}

private fun downloadMedia(model: NeliViewModel, media: MediaContent) {
    model.addDownload(media)
}

/**
 * An episode download takes its title and poster from the parent media, not from the episode.
 */
private fun downloadEpisode(model: NeliViewModel, videoContent: MediaContent, ep: EpisodeItem) {
    model.addEpisodeDownload(ep, videoContent.title, videoContent.posterUrl)
}

private fun downloadMediaWithQuality(
    model: NeliViewModel,
    media: MediaContent,
    quality: DownloadQualityOption
) {
    model.addDownload(media, quality)
}

private fun downloadEpisodeWithQuality(
    model: NeliViewModel,
    videoContent: MediaContent,
    ep: EpisodeItem,
    quality: DownloadQualityOption
) {
    model.addEpisodeDownload(ep, videoContent.title, videoContent.posterUrl, quality)
}

private fun onRecommendationPicked(
    onOpen: (MediaContent) -> Unit,
    recommendation: MediaContent
) {
    onOpen(recommendation)
}

/**
 * Details are closed before the genre is set, so the genre view is what remains once details are
 * left.
 */
private fun onGenreSelected(
    onClose: (() -> Unit)?,
    model: NeliViewModel,
    genreState: MutableState<String?>,
    genre: String
) {
    onClose?.invoke()
    model.navigateBackFromMediaDetails()
    genreState.value = genre
}

/**
 * The genre is cleared before switching to Library, so a later return to Home does not reopen an
 * old genre.
 */
private fun onOpenLibrary(
    onClose: (() -> Unit)?,
    model: NeliViewModel,
    genreState: MutableState<String?>
) {
    onClose?.invoke()
    model.navigateBackFromMediaDetails()
    genreState.value = null
    model.selectTab(BottomNavTab.LIBRARY)
}

private fun onDismissDownloadBanner(model: NeliViewModel) {
    model.dismissDownloadBanner()
}

private fun clearSelectedGenre(genreState: MutableState<String?>) {
    genreState.value = null
}

private fun onMediaPicked(onOpen: (MediaContent) -> Unit, media: MediaContent) {
    onOpen(media)
}

/*
 * Wraps Compose state reads and writes in small named helpers. Coil image success and error
 * callbacks become changes to a hero URL state and a boolean flag. Other helpers launch coroutines
 * that animate a PagerState over the hero slide list. The image callbacks share the MutableState
 * objects their caller passes in: a failure that swaps the URL makes the image load again, and a
 * later success or final failure settles the flag. The launch helpers return at once, and each
 * suspend routine reads the pager's current page only when its coroutine runs, wrapping modulo the
 * slide count.
 */
// This part of the screen file holds small state readers and writers used by the
// home screen and its live TV hero slider, plus the image-load callbacks and the
// coroutine launchers that move the hero pager.

private fun readHeroImageUrl(state: MutableState<String>): String = state.value

private fun readHeroFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Both the success and the failure callbacks write through this one setter, so every change to a
 * hero image flag goes through here.
 */
private fun setHeroFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Any successful load clears the flag. The result parameter is there to fit the Coil callback
 * shape and is never read.
 */
internal fun onSlideImageLoaded(
    loadState: MutableState<Boolean>,
    result: AsyncImagePainter.State.Success
) {
    setHeroFlag(loadState, false)
}

// Falls back to the given URL once; if that is already in use or blank, marks the image as failed.
internal fun onSlideImageFailed(
    currentUrl: String,
    imageUrl: MutableState<String>,
    isLoading: MutableState<Boolean>,
    result: AsyncImagePainter.State.Error
) {
    // Example: imageUrl holds a primary URL that failed, and currentUrl is a different, non-blank
    // fallback. The URL is swapped and the image reloads. If that load fails too, the two URLs now
    // match, so the flag is set instead, and the callback cannot loop between the same two URLs.
    if (readHeroImageUrl(imageUrl) != currentUrl && currentUrl.isNotBlank()) {
        setHeroImageUrl(imageUrl, currentUrl)
    } else {
        setHeroFlag(isLoading, true)
    }
}

/**
 * Same body as onSlideImageLoaded, applied to whichever flag the caller passes.
 */
internal fun onSlideImageLoadedAlt(
    loaded: MutableState<Boolean>,
    result: AsyncImagePainter.State.Success
) {
    setHeroFlag(loaded, false)
}

internal fun onSlideImageFailedAlt(
    heroPhotoUrl: String,
    activeImageUrl: MutableState<String>,
    imageLoading: MutableState<Boolean>,
    result: AsyncImagePainter.State.Error
) {
    // With heroPhotoUrl blank, the first branch is skipped, so an error never writes an empty URL
    // into activeImageUrl and sets imageLoading to true at once.
    if (readHeroImageUrl(activeImageUrl) != heroPhotoUrl && heroPhotoUrl.isNotBlank()) {
        setHeroImageUrl(activeImageUrl, heroPhotoUrl)
    } else {
        setHeroFlag(imageLoading, true)
    }
}

private fun setHeroImageUrl(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passes the channel unchanged to the caller's play callback. onHeroChannelClickB has the
 * identical body.
 */
internal fun onHeroChannelClickA(onLiveChannelPlay: (LiveChannel) -> Unit, channel: LiveChannel) {
    onLiveChannelPlay(channel)
}

internal fun onHeroChannelClickB(onLiveChannelPlay: (LiveChannel) -> Unit, channel: LiveChannel) {
    onLiveChannelPlay(channel)
}

/**
 * Each launcher starts a fire-and-forget coroutine in the given scope and returns before any
 * scrolling happens. If that scope is cancelled, the running animation is cancelled with it.
 */
internal fun launchHeroPageSync(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        // This routine steps back one slide, the same as heroPageBackRoutine, and not to a fixed
        // page.
        heroPageSyncRoutine(pagerState, totalSlides)
    }
}

internal fun launchHeroPageAdvance(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        heroPageAdvanceRoutine(pagerState, totalSlides)
    }
}

internal fun launchHeroPageBack(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        heroPageBackRoutine(pagerState, totalSlides)
    }
}

internal fun launchHeroPageJump(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    coroutineScope.launch {
        heroPageJumpRoutine(pagerState, totalSlides)
    }
}

/**
 * The index is forwarded without any check against the slide count, so the caller supplies a page
 * the pager holds.
 */
internal fun launchHeroPageIndex(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    index: Int
) {
    coroutineScope.launch {
        heroPageIndexRoutine(pagerState, index)
    }
}

// Moves the hero pager one slide back, wrapping to the last slide.
private suspend fun heroPageSyncRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    // Guards the modulo below: with zero slides, an Int % 0 would throw ArithmeticException.
    if (totalSlides.isEmpty()) return
    // Adding size before the modulo keeps the dividend non-negative, because Kotlin's % takes the
    // sign of the dividend. With 5 slides on page 0: (0 - 1 + 5) % 5 = 4, the last slide.
    pagerState.animateScrollToPage((pagerState.currentPage - 1 + totalSlides.size) % totalSlides.size)
}

// Moves the hero pager one slide forward, wrapping to the first slide.
private suspend fun heroPageAdvanceRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    if (totalSlides.isEmpty()) return
    // With 5 slides on page 4: (4 + 1) % 5 = 0, so the pager wraps back to the first slide.
    pagerState.animateScrollToPage((pagerState.currentPage + 1) % totalSlides.size)
}

// Moves the hero pager one slide back, wrapping to the last slide.
private suspend fun heroPageBackRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    if (totalSlides.isEmpty()) return
    // Same formula as heroPageSyncRoutine. For example, with 3 slides on page 2: (2 - 1 + 3) % 3 =
    // 1.
    pagerState.animateScrollToPage((pagerState.currentPage - 1 + totalSlides.size) % totalSlides.size)
}

// Moves the hero pager one slide forward, wrapping to the first slide.
private suspend fun heroPageJumpRoutine(
    pagerState: PagerState,
    totalSlides: List<HomeHeroSlide>
) {
    if (totalSlides.isEmpty()) return
    // Same formula as heroPageAdvanceRoutine. With a single slide it always targets page 0.
    pagerState.animateScrollToPage((pagerState.currentPage + 1) % totalSlides.size)
}

private suspend fun heroPageIndexRoutine(
    pagerState: PagerState,
    index: Int
) {
    pagerState.animateScrollToPage(index)
}

/**
 * Reading .value inside a composable subscribes that composable to the state, so calling any of
 * these readers during composition makes the caller recompose when the value changes.
 */
private fun readDownloadPopupEvent(
    state: State<OfflineDownloadManager.DownloadCompletedPopupEvent?>
): OfflineDownloadManager.DownloadCompletedPopupEvent? = state.value

private fun readSelectedSection(state: State<String>): String = state.value

private fun isNavigationVisible(state: State<Boolean>): Boolean = state.value

private fun readBottomNavTab(state: State<BottomNavTab>): BottomNavTab = state.value

private fun setSelectedSection(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPendingRoute(state: State<String>): String = state.value

private fun setPendingRoute(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFocusedKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFocusedKey(state: State<String>): String = state.value

private fun setLibraryTab(state: MutableState<LibrarySectionTab>, value: LibrarySectionTab) {
    state.value = value
}

private fun readLiveChannels(state: State<List<LiveChannel>>): List<LiveChannel> = state.value

private fun readMediaItems(state: State<List<MediaContent>>): List<MediaContent> = state.value

private fun readEpisodeItems(state: State<List<EpisodeItem>>): List<EpisodeItem> = state.value

/**
 * Takes a plain State<Long>, so reading it returns a boxed Long, unlike the MutableLongState
 * written by setLongValue below.
 */
private fun readLongValue(state: State<Long>): Long = state.value

private fun isSearchActive(state: State<Boolean>): Boolean = state.value

private fun isLoadingContent(state: State<Boolean>): Boolean = state.value

private fun readSearchText(state: State<String>): String = state.value

private fun readDownloadedItems(state: State<List<DownloadedItemEntity>>): List<DownloadedItemEntity> = state.value

private fun readGenreIndex(state: State<Map<String, Int>>): Map<String, Int> = state.value

private fun readFavoriteIds(state: State<Set<String>>): Set<String> = state.value

private fun readPinnedIds(state: State<Set<String>>): Set<String> = state.value

private fun readActiveProfile(state: State<String>): String = state.value

private fun readWatchlistItems(state: State<List<WatchlistItemEntity>>): List<WatchlistItemEntity> = state.value

private fun readHiddenIds(state: State<Set<String>>): Set<String> = state.value

private fun readFirebaseConfig(state: State<FirebaseConfigEntity>): FirebaseConfigEntity = state.value

/**
 * Null is passed through unchanged, and callers must handle a missing account themselves.
 */
private fun readUserAccount(state: State<UserAccountEntity?>): UserAccountEntity? = state.value

private fun readHeroTitle(state: State<String>): String = state.value

private fun readHeroSubtitle(state: State<String>): String = state.value

private fun isPremiumUser(state: State<Boolean>): Boolean = state.value

private fun readCastDevice(state: State<CastTvDevice?>): CastTvDevice? = state.value

private fun readBroadcastMessage(state: State<AdminBroadcastMessage?>): AdminBroadcastMessage? = state.value

private fun readBannerPlacement(state: State<AdminBannerPlacement?>): AdminBannerPlacement? = state.value

private fun readPremiumState(state: State<PremiumSubscriptionState>): PremiumSubscriptionState = state.value

private fun readSeenIds(state: State<Set<String>>): Set<String> = state.value

private fun isCastConnected(state: State<Boolean>): Boolean = state.value

/**
 * Takes a non-null channel although the state is nullable, so this setter can select a channel but
 * never clear the selection.
 */
private fun setSelectedChannel(state: MutableState<LiveChannel?>, value: LiveChannel) {
    state.value = value
}

/**
 * Unlike setSelectedChannel, this setter accepts null, which clears the preview.
 */
private fun setPreviewChannel(state: MutableState<LiveChannel?>, value: LiveChannel?) {
    state.value = value
}

private fun setDetailsKey(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes through longValue, so the primitive Long is stored without boxing.
 */
private fun setLongValue(state: MutableLongState, value: Long) {
    state.longValue = value
}

/**
 * Accepts null, which clears the selected content.
 */
private fun setSelectedContent(state: MutableState<MediaContent?>, value: MediaContent?) {
    state.value = value
}

private fun setDownloadQuality(state: MutableState<DownloadQualityOption>, value: DownloadQualityOption) {
    state.value = value
}

private fun readLiveTvFlag(state: State<Boolean>): Boolean = state.value

private fun setHeroTitle(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Stores the query exactly as given, without trimming, so a blank or whitespace query is kept
 * unchanged.
 */
private fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

/*
 * Renders one grid row in which every card and every filler spacer takes an equal weighted share
 * of the row width.
 */
// Lays out one row of the channel grid: a card per channel, with padding and spacing
// depending on the compact flag, and weighted spacers filling the remaining columns.
@Composable
internal fun ChannelGridRowItem(
    channels: List<LiveChannel>,
    columns: Int,
    selectedIds: Set<String>,
    badges: Map<String, Int> = emptyMap(),
    compact: Boolean = false,
    onChannelClick: (LiveChannel) -> Unit,
    modifier: Modifier = Modifier
) {
    // Compact mode widens the side padding to 24dp but tightens the gaps to 16dp and the vertical
    // padding to 9dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 24.dp else 18.dp, vertical = if (compact) 9.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 16.dp else 18.dp),
        verticalAlignment = Alignment.Top
    ) {
        channels.forEach { channel ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // A card gets no channel number when badges has no entry for its id; ChannelCard
                // draws its own TV focus.
                ChannelCard(
                    channel = channel,
                    channelNumber = badges[channel.id],
                    onClick = { onChannelClick(channel) }
                )
            }
        }
        // With 4 columns and 3 channels, one spacer is added so the cards stay as wide as in full
        // rows; more channels than columns adds no spacers.
        repeat((columns - channels.size).coerceAtLeast(0)) {
            Spacer(Modifier.weight(1f))
        }
    }
}

/*
 * Draws the header row for a content section: a gradient accent bar and a one-line title on the
 * left, and on the right an optional refresh button and an optional action link with a chevron.
 * Every size, padding and colour switches on isTv. On TV the tappable parts also get
 * tvGeminiFocusable, while touch clicks go through clickable in both modes. The caller owns the
 * refresh state and passes isRefreshing only to tint the icon.
 */
/**
 * A null onRefresh hides the refresh button, and a blank actionText hides the action. When
 * showAction is false, the action text still shows, but it cannot be clicked and has no chevron.
 */
@Composable
private fun NetflixSectionHeader(
    title: String,
    actionText: String = "See All",
    showAction: Boolean = true,
    onAction: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    isRefreshing: Boolean = false,
    isTv: Boolean = false,
) {
    // SpaceBetween pushes the action group to the trailing edge. TV uses wider horizontal padding
    // but tighter vertical padding, 24/8 dp against 18/10 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = if (isTv) 24.dp else 18.dp,
                vertical = if (isTv) 8.dp else 10.dp,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take only the width left after the unweighted action group is
        // measured, so a long title ellipsizes instead of pushing the actions off screen.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 4×22 dp bar is clipped before the brush is painted, so the gradient keeps the 2
            // dp rounded corners.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(NeliLogoVerticalBarBrush),
            )
            Text(
                text = title,
                color = Color.White,
                fontSize = if (isTv) 20.sp else 19.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.3).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button exists only when onRefresh is non-null. The same lambda is wired to both
            // the TV focus handler and clickable, so D-pad and touch trigger the same refresh.
            onRefresh?.let { refresh ->
                Box(
                    modifier = Modifier
                        .size(if (isTv) 36.dp else 32.dp)
                        .clip(CircleShape)
                        .background(if (isTv) Color(0xFF101522) else Color.Transparent)
                        .then(
                            if (isTv) {
                                // On TV the button gets a dark fill and a faint white ring.
                                // tvGeminiFocusable receives the circle shape and the refresh
                                // callback.
                                Modifier
                                    .border(
                                        width = 1.dp,
                                        color = Color.White.copy(alpha = 0.16f),
                                        shape = CircleShape,
                                    )
                                    .tvGeminiFocusable(
                                        CircleShape,
                                        1.06f,
                                        onClick = refresh,
                                    )
                            } else {
                                // Off TV, the empty Modifier leaves the chain unchanged, so the
                                // button is transparent, has no border and is click-only.
                                Modifier
                            },
                        )
                        .clickable(onClick = refresh)
                        .testTag("refresh_live_tv_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon turns neon cyan while isRefreshing is true and slate grey
                    // otherwise. Its label gives screen readers a name for the button.
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Refresh Live TV",
                        modifier = Modifier.size(18.dp),
                        tint = if (isRefreshing) NeliNeonCyan else Color(0xFFCBD5E1),
                    )
                }
            }

            // A blank actionText, such as "" or "  ", removes the whole action even if showAction
            // is true.
            if (actionText.isNotBlank()) {
                // Clipping comes before clickable, so the press indication stays inside the 8 dp
                // corners. Padding comes after it, so the padded area is part of the tap target.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .then(
                            if (isTv && showAction) {
                                // Focus handling is added only when the action is enabled, so a
                                // disabled action on TV cannot take D-pad focus.
                                Modifier.tvGeminiFocusable(
                                    RoundedCornerShape(8.dp),
                                    1.04f,
                                    onClick = onAction,
                                )
                            } else {
                                Modifier
                            },
                        )
                        .clickable(enabled = showAction, onClick = onAction)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text is cyan on TV and light grey elsewhere. The chevron uses the same
                    // colour so the two read as one control.
                    Text(
                        text = actionText,
                        color = if (isTv) NeliGenreCyan else Color(0xFFD4D4D8),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The chevron appears only when the action is enabled, marking the text as
                    // tappable.
                    if (showAction) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = if (isTv) NeliGenreCyan else Color(0xFFD4D4D8),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Builds the home screen's hero carousel slides from the loaded live channels, along with helpers
 * for their titles and subtitles. Both builders find channels through findMatchingLiveChannel,
 * which tries exact name matches before substring matches, and wrap each hit in a HomeHeroSlide
 * with a poster, title and subtitle. A usedIds set, created fresh for each build, keeps one
 * channel from filling two poster slots. When too few posters match, both builders top up with
 * plain channel slides that use the repository's logo URL.
 */
/**
 * Splits a name into a headline word and a remainder. For example, "  Alpha  Beta HD " gives
 * ("Alpha", "Beta HD"), a single word w gives (w, "Live HD"), and a blank name gives the fixed
 * default pair.
 */
private fun splitHeroDisplayTitle(channelName: String): Pair<String, String> {
    val n = channelName.trim()
    // Splitting on whitespace runs and dropping blanks collapses repeated spaces, so the remainder
    // is rejoined with single spaces.
    val parts = n.split(Regex("\\s+")).filter { it.isNotBlank() }
    return if (parts.size >= 2) {
        parts.first() to parts.drop(1).joinToString(" ")
    } else if (n.isNotBlank()) {
        n to "Live HD"
    } else {
        "NeliTv" to "Live"
    }
}

private fun resolveHeroSubtitle(channel: LiveChannel): String {
    val nameLower = channel.name.lowercase()
    // Branches are tested in order and the first hit wins. A name containing both "sinema" and
    // "sport" gets the cinema subtitle. The checks are plain substring tests on the lowercased
    // name, so "sports" also matches "sport".
    return when {
        nameLower.contains("sinema") -> "Filamu za Kiswahili & Bongo Movies"
        nameLower.contains("sport") || nameLower.contains("epl") -> "Ligi Kuu Tanzania & Live Sports HD"
        nameLower.contains("azam one") -> "Habari, Tamthilia & Burudani 24/7"
        nameLower.contains("azam two") -> "Tamthilia Kali & Vipindi Maalum"
        nameLower.contains("wasafi") || nameLower.contains("crown") -> "Muziki, Burudani & Vipindi vya Vijana"
        nameLower.contains("utv") || nameLower.contains("zbc") -> "Habari za Kitaifa & Vipindi vya Moja kwa Moja"
        // The channel's own description is used only when no keyword matched. A blank description
        // falls through to the generic line.
        channel.description.isNotBlank() -> channel.description
        else -> "Watch ${channel.name} Live 24/7 in HD"
    }
}

/** Maximum number of slides taken from the mobile portrait poster specs. */
private const val MOBILE_HERO_TRINITY_TOTAL = 10

/**
 * Returns the first channel not in usedIds whose name matches one of the tokens. Token order sets
 * priority within each pass. It returns null when nothing matches.
 */
private fun findMatchingLiveChannel(
    channels: List<LiveChannel>,
    tokens: List<String>,
    usedIds: Set<String> = emptySet(),
): LiveChannel? {
    // All tokens get an exact, case-insensitive pass before any partial matching. An exact hit on
    // a later token therefore beats a substring hit on an earlier one.
    for (token in tokens) {
        val exact = channels.firstOrNull {
            it.id !in usedIds && it.name.trim().equals(token, ignoreCase = true)
        }
        if (exact != null) return exact
    }
    for (token in tokens) {
        // Partial matching also compares with spaces removed. For tokens ["zbc 2", "zbc2"] and a
        // channel named "ZBC2 HD", "zbc 2" is not a substring of "zbc2 hd", but tokenNorm "zbc2"
        // is contained in cleanName "zbc2hd", so the channel matches.
        val tokenNorm = token.replace(" ", "").lowercase()
        val partial = channels.firstOrNull { ch ->
            if (ch.id in usedIds) return@firstOrNull false
            val chName = ch.name.trim().lowercase()
            val cleanName = chName.replace(" ", "")
            val cleanId = ch.id.trim().lowercase()
            // Two tokens have their own rules. "utv" matches only a name that is exactly "utv" or
            // starts with "utv ", or an id containing it. "wild" also accepts names containing
            // either spelling of "nat geo".
            when (token) {
                "utv" -> chName == "utv" || chName.startsWith("utv ") || cleanId.contains("utv")
                "wild" -> chName == "wild" || chName.contains("nat geo") || chName.contains("national geo")
                else -> chName.contains(token, ignoreCase = true) || cleanName.contains(tokenNorm) || cleanId.contains(tokenNorm)
            }
        }
        if (partial != null) return partial
    }
    return null
}

/** Mobile top slider built from the portrait poster specs. */
private fun buildMobilePortraitHeroSlides(allChannels: List<LiveChannel>): List<HomeHeroSlide> {
    if (allChannels.isEmpty()) return emptyList()

    val out = ArrayList<HomeHeroSlide>()
    val usedIds = HashSet<String>()

    // Spec order decides slide order. A spec with no free matching channel is skipped rather than
    // ending the loop, and at most MOBILE_HERO_TRINITY_TOTAL slides are produced.
    for (spec in MobileHeroPortraitSpecs) {
        if (out.size >= MOBILE_HERO_TRINITY_TOTAL) break
        val match = findMatchingLiveChannel(allChannels, spec.matchTokens, usedIds) ?: continue
        // Recording the id before the next spec is searched stops later specs from reusing this
        // channel.
        usedIds.add(match.id)
        out.add(
            HomeHeroSlide(
                id = "mobile_hero_${match.id}",
                channel = match,
                artworkUrl = spec.posterUrl,
                displayTitle = match.name,
                subtitle = resolveHeroSubtitle(match),
                isTvLandscape = false,
            ),
        )
    }

    // The fallback runs only when no spec matched at all. It shows up to the first eight channels
    // with their logo URLs instead of posters.
    if (out.isEmpty()) {
        allChannels.take(8).forEach { ch ->
            out.add(
                HomeHeroSlide(
                    id = "mobile_hero_fallback_${ch.id}",
                    channel = ch,
                    artworkUrl = ChannelRepository.resolveGuaranteedChannelLogoUrl(ch),
                    displayTitle = ch.name,
                    subtitle = resolveHeroSubtitle(ch),
                    isTvLandscape = false,
                ),
            )
        }
    }

    return out
}

/** Smart TV hero slides: posters matched against the available channels. */
fun buildSmartTvHeroSlides(allChannels: List<LiveChannel>): List<HomeHeroSlide> {
    if (allChannels.isEmpty()) return emptyList()

    // These lookups receive no usedIds, so each one searches the full channel list independently.
    val azamOne = findMatchingLiveChannel(allChannels, listOf("azam one", "azamone"))
    val azamTwo = findMatchingLiveChannel(allChannels, listOf("azam two", "azamtwo"))
    val sinemaZetu = findMatchingLiveChannel(allChannels, listOf("sinema zetu", "sinemazetu"))
    val utv = findMatchingLiveChannel(allChannels, listOf("utv"))
    val zbc2 = findMatchingLiveChannel(allChannels, listOf("zbc 2", "zbc2"))
    val bbcNews = findMatchingLiveChannel(allChannels, listOf("bbc news", "bbc world"))

    val out = ArrayList<HomeHeroSlide>()
    val usedIds = HashSet<String>()

    // One matched channel can back several slides, each with its own fixed slide id, poster and
    // text.
    if (azamOne != null) {
        usedIds.add(azamOne.id)
        out.add(HomeHeroSlide(
            id = "tv_azam_one_jack_ryan",
            channel = azamOne,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/Jack%20Ryan%20-%20AzamTV%20Website%20-%20Generic%20(Swahili).jpg",
            displayTitle = "Azam One • Jack Ryan",
            subtitle = "Action Thriller Drama (Swahili) • Live HD on Azam One",
            isTvLandscape = true
        ))
        out.add(HomeHeroSlide(
            id = "tv_azam_one_aurora",
            channel = azamOne,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/Aurora%20-%20AzamTV%20Website%20-%20Generic%20(Swahili).jpg",
            displayTitle = "Azam One • Aurora",
            subtitle = "Hit Drama Series (Swahili) • Streaming Live on Azam One",
            isTvLandscape = true
        ))
    }

    if (azamTwo != null) {
        usedIds.add(azamTwo.id)
        out.add(HomeHeroSlide(
            id = "tv_azam_two_layl",
            channel = azamTwo,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/LAYL.jpg",
            displayTitle = "Azam Two • LAYL",
            subtitle = "Featured Primetime Drama • Live HD on Azam Two",
            isTvLandscape = true
        ))
        out.add(HomeHeroSlide(
            id = "tv_azam_two_sultan",
            channel = azamTwo,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/sultan.jpg",
            displayTitle = "Azam Two • Sultan",
            subtitle = "Epic Historical Series • Streaming Live on Azam Two",
            isTvLandscape = true
        ))
    }

    if (sinemaZetu != null) {
        usedIds.add(sinemaZetu.id)
        out.add(HomeHeroSlide(
            id = "tv_sinema_zetu_live",
            channel = sinemaZetu,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/SinemaZetu.jpg",
            displayTitle = "Sinema Zetu • Live Cinema",
            subtitle = "Non-Stop Swahili Movies & Bongo Classics 24/7 in HD",
            isTvLandscape = false
        ))
    }

    // One more Azam One slide after the Sinema Zetu slide
    if (azamOne != null) {
        // This slide's channel id was already recorded when the first two slides for it were
        // added, so usedIds is left unchanged here.
        out.add(HomeHeroSlide(
            id = "tv_azam_one_old_man",
            channel = azamOne,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/The%20Old%20Man%20-%20AzamTV%20Website%20-%20Generic%20(Swahili).jpg",
            displayTitle = "Azam One • The Old Man",
            subtitle = "Suspense Thriller Series (Swahili) • Live HD on Azam One",
            isTvLandscape = true
        ))
    }

    if (utv != null) {
        usedIds.add(utv.id)
        out.add(HomeHeroSlide(
            id = "tv_utv_live",
            channel = utv,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/UTV9eaf07.png",
            displayTitle = "UTV • Breaking News",
            subtitle = "Live Tanzania News, Talk Shows & Current Affairs 24/7",
            isTvLandscape = false
        ))
    }

    if (zbc2 != null) {
        usedIds.add(zbc2.id)
        out.add(HomeHeroSlide(
            id = "tv_zbc2_live",
            channel = zbc2,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/ZBC%202.png",
            displayTitle = "ZBC 2 • Live Broadcast",
            subtitle = "Entertainment, Culture & Live Broadcasts from Zanzibar",
            isTvLandscape = false
        ))
    }

    if (bbcNews != null) {
        usedIds.add(bbcNews.id)
        out.add(HomeHeroSlide(
            id = "tv_bbc_news_live",
            channel = bbcNews,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/BBCWorldNews_posterImage.png",
            displayTitle = "BBC World News • Live",
            subtitle = "24/7 International Breaking News & Global Coverage in HD",
            isTvLandscape = false
        ))
    }

    // With fewer than six slides, top up with other channels (up to eight)
    if (out.size < 6) {
        for (ch in allChannels) {
            if (out.size >= 8) break
            if (ch.id !in usedIds) {
                usedIds.add(ch.id)
                out.add(HomeHeroSlide(
                    id = "tv_live_extra_${ch.id}",
                    channel = ch,
                    artworkUrl = ChannelRepository.resolveGuaranteedChannelLogoUrl(ch),
                    displayTitle = ch.name,
                    subtitle = resolveHeroSubtitle(ch),
                    isTvLandscape = false
                ))
            }
        }
    }

    // Caps the carousel at eight slides. When all six lookups match, the poster slides come to
    // 2+2+1+1+1+1+1 = 8, exactly this limit.
    return out.take(8)
}

/*
 * Renders one slide of the home screen's live TV hero pager as a full-bleed clickable Box. At the
 * back sits artwork or a palette gradient, with dark scrims over it, and a bottom-left column
 * holds a live badge, a one- or two-line title, a subtitle and a watch button. Artwork loads
 * through a Coil ImageRequest, and its success and error callbacks go to outside helpers along
 * with two remembered states: the current artwork URL and a missing-artwork flag. The flag is
 * rebuilt whenever the URL changes, so the choice between image and gradient is made again.
 * Landscape TV slides and portrait slides differ in decode size, image placement and scrim shape.
 */
// One page of the live TV hero banner inside the home pager: artwork, gradients,
// title, subtitle and watch button for one slide.
@Composable
private fun PagerScope.LiveTvHeroBannerPage(
    slides: List<HomeHeroSlide>,
    onChannelClick: (LiveChannel) -> Unit,
    isCompact: Boolean,
    isMedium: Boolean,
    isExpanded: Boolean,
    page: Int
) {
    // The page is used directly as an index into slides, so the pager's page count must not exceed
    // slides.size or this throws IndexOutOfBoundsException.
    val slide = slides[page]
    val channel = slide.channel
    val context = LocalContext.current
    // Keyed on id, name and categories, so the palette lookup reruns only when one of them
    // changes, not on every pager recomposition.
    val heroPalette = remember(channel.id, channel.name, channel.categories) {
        resolveChannelGlowPalette(channel)
    }
    // Resolved once per channel id and name, then captured by both error callbacks below.
    val logoUrl = remember(channel.id, channel.name) {
        ChannelRepository.resolveGuaranteedChannelLogoUrl(channel)
    }
    val slideId = slide.id

    // Holds the URL actually being loaded, seeded from the slide. It is keyed on slide id and
    // artwork URL, so a different slide or new slide artwork resets it, while values written into
    // it by the callbacks survive recomposition.
    val artworkUrlState = remember(slideId, slide.artworkUrl) {
        mutableStateOf(slide.artworkUrl)
    }
    val artworkUrl = currentImageUrl(artworkUrlState)
    // Keyed on the current artworkUrl, so every URL change gives a fresh flag that starts true
    // only for a blank URL. For example, moving from a blank URL to a non-blank one starts with
    // the flag false, and the AsyncImage branch is taken.
    val artworkMissingState = remember(slideId, artworkUrl) {
        mutableStateOf(artworkUrl.isBlank())
    }
    val isArtworkMissing = isLoading(artworkMissingState)
    val displayTitle = slide.displayTitle
    // A bullet in the title takes precedence over splitHeroDisplayTitle, and the text is cut at
    // the first bullet only. So 'News • Live • HD' gives 'News' and 'Live • HD', while 'Sports •'
    // gives 'Sports' and an empty second line that the layout hides.
    val (primaryTitle, secondaryTitle) = remember(displayTitle) {
        if (displayTitle.contains("•")) {
            val split = displayTitle.split("•", limit = 2)
            split[0].trim() to split.getOrElse(1) { "" }.trim()
        } else {
            splitHeroDisplayTitle(displayTitle)
        }
    }
    // Decode size handed to Coil: 1280×720 for landscape TV slides and 640×860 for portrait ones.
    val targetWidth = if (slide.isTvLandscape) 1280 else 640
    val targetHeight = if (slide.isTvLandscape) 720 else 860

    // Rebuilt only when the slide, URL or orientation changes, so AsyncImage sees the same request
    // across recompositions. A blank URL is sent as null data, a fixed User-Agent header goes with
    // every request, and both memory and disk caching are on.
    val imageRequest = remember(slideId, artworkUrl, slide.isTvLandscape) {
        ImageRequest.Builder(context)
            .data(if (artworkUrl.isBlank()) null else artworkUrl)
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            )
            .size(targetWidth, targetHeight)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(false)
            .build()
    }
    val isCompactHero = isCompact
    val heroArtworkContentScale = ContentScale.Crop
    val heroArtworkAlignment = Alignment.TopCenter
    // Remembered per callback and channel, so the Box's click lambda keeps its identity between
    // recompositions.
    val onPrimaryClick = remember(onChannelClick, channel) { { onChannelClickFirst(onChannelClick, channel) } }
    // Medium and expanded share 36 sp, compact drops to 27 sp, and 31 sp is used when no size flag
    // is set. The line height in each case is the font size plus 2 sp.
    val titleFontSize = if (isExpanded || isMedium) 36.sp else if (isCompactHero) 27.sp else 31.sp
    val titleLineHeight = if (isExpanded || isMedium) 38.sp else if (isCompactHero) 29.sp else 33.sp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .clickable(onClick = onPrimaryClick)
    ) {
        // Landscape TV slides fill the whole banner with artwork. Portrait slides place the
        // artwork in the right part of the banner over a gradient base.
        if (slide.isTvLandscape) {
            // Either a set missing flag or a blank URL swaps the image for a diagonal palette
            // gradient.
            if (isArtworkMissing || artworkUrl.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                listOf(heroPalette.primaryGlow, heroPalette.secondaryGlow, Color(0xFF000000))
                            )
                        )
                )
            } else {
                // Remembered on the state object so the same lambda is reused. The helper receives
                // the MutableState itself, not its current value.
                val onSuccess = remember(artworkMissingState) {
                    { result: AsyncImagePainter.State.Success ->
                        onPainterSuccessFirst(artworkMissingState, result)
                    }
                }
                // The helper gets the logo URL and both states. Any value it writes into
                // artworkUrlState rebuilds the request and the missing flag on the next
                // recomposition.
                val onError = remember(artworkUrlState, logoUrl, artworkMissingState) {
                    { result: AsyncImagePainter.State.Error ->
                        onPainterErrorFirst(logoUrl, artworkUrlState, artworkMissingState, result)
                    }
                }
                AsyncImage(
                    model = imageRequest,
                    contentDescription = "${slide.displayTitle} TV banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.Center,
                    onSuccess = onSuccess,
                    onError = onError
                )
            }
            // Left-to-right scrim, darkest behind the text column and clear at the right edge, so
            // the title stays readable over bright artwork.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to Color(0xF2000000),
                            0.34f to Color(0xB8000000),
                            0.58f to Color(0x38000000),
                            1f to Color.Transparent
                        )
                    )
            )
        } else {
            // Portrait base layer: black blending into translucent palette glows. It is shown
            // alone when artwork is missing and behind the artwork otherwise. The end offset is in
            // pixels, so the diagonal covers a fixed distance whatever the screen size.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF000000),
                                heroPalette.primaryGlow.copy(alpha = 0.42f),
                                heroPalette.secondaryGlow.copy(alpha = 0.25f)
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(900f, 700f)
                        )
                    )
            )

            if (isArtworkMissing || artworkUrl.isBlank()) {
                // Placeholder gradient handled by the Box background above
            } else {
                // Same success wiring as the landscape branch, routed to the portrait helper.
                val onSuccess = remember(artworkMissingState) {
                    { result: AsyncImagePainter.State.Success ->
                        onPainterSuccessSecond(artworkMissingState, result)
                    }
                }
                // Same inputs as the landscape error callback, routed to the portrait helper.
                val onError = remember(artworkUrlState, logoUrl, artworkMissingState) {
                    { result: AsyncImagePainter.State.Error ->
                        onPainterErrorSecond(logoUrl, artworkUrlState, artworkMissingState, result)
                    }
                }
                // Anchored to the right edge, taking 62% of the width on medium layouts and 72%
                // otherwise. It is cropped from the top centre, so the upper part of the artwork
                // stays visible.
                AsyncImage(
                    model = imageRequest,
                    contentDescription = "${channel.name} portrait hero artwork",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(if (isMedium) 0.62f else 0.72f)
                        .fillMaxHeight(),
                    contentScale = heroArtworkContentScale,
                    alignment = heroArtworkAlignment,
                    onSuccess = onSuccess,
                    onError = onError
                )
            }
            // Fully opaque at the left edge, so the left side of the right-anchored artwork blends
            // into the text area.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to Color(0xFF000000),
                            0.28f to Color(0xEE000000),
                            0.46f to Color(0x99000000),
                            0.66f to Color(0x28000000),
                            1f to Color.Transparent
                        )
                    )
            )
        }

        // Vertical scrim drawn in both layouts, dark at the top and fully opaque at the bottom,
        // where the text column sits.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x99000000),
                        0.24f to Color.Transparent,
                        0.68f to Color(0x4D000000),
                        0.88f to Color(0xDD000000),
                        1f to Color(0xFF000000)
                    )
                )
        )

        // The text column gets a smaller share of the width as the layout grows: 64% on compact or
        // default, 56% on medium and 54% on expanded.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(if (isExpanded) 0.54f else if (isMedium) 0.56f else 0.64f)
                .padding(start = 20.dp, end = 8.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LiveIndicatorBadge()

            // Negative spacing pulls the two title lines together so they read as one heading.
            Column(
                verticalArrangement = Arrangement.spacedBy(-4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = primaryTitle,
                    color = Color.White,
                    fontSize = titleFontSize,
                    fontWeight = FontWeight.Black,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    lineHeight = titleLineHeight,
                    letterSpacing = (-0.9).sp
                )
                // Drawn only when non-blank, so an unsplit title or one ending in a bullet takes a
                // single line.
                if (secondaryTitle.isNotBlank()) {
                    Text(
                        text = secondaryTitle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(
                            brush = neliLogoGradientBrush,
                            fontSize = titleFontSize,
                            fontWeight = FontWeight.Black,
                            lineHeight = titleLineHeight,
                            letterSpacing = (-0.8).sp
                        )
                    )
                }
            }

            // Limited to two lines with an ellipsis, and one point smaller on compact layouts.
            Text(
                text = slide.subtitle,
                color = Color(0xFFE4E4E7),
                fontSize = if (isCompactHero) 12.sp else 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.height(4.dp))

            val watchBtnShape = RoundedCornerShape(28.dp)
            // Both handlers are remembered per callback and channel, like onPrimaryClick.
            val previewClick = remember(onChannelClick, channel) { { onChannelClickSecond(onChannelClick, channel) } }
            val watchLiveClick = remember(onChannelClick, channel) { { onChannelClickThird(onChannelClick, channel) } }
            // The TV focusable modifier receives previewClick, and the inner clickable receives
            // watchLiveClick. Because tvGeminiFocusable comes before clip in the chain, its 1.08
            // scale and 2 dp border are not cut by the clip. Both share the 28 dp rounded shape.
            Row(
                modifier = Modifier
                    .tvGeminiFocusable(
                        shape = watchBtnShape,
                        onClick = previewClick,
                        focusedScale = 1.08f,
                        borderWidth = 2.dp
                    )
                    .clip(RoundedCornerShape(28.dp))
                    .background(neliLogoButtonBrush)
                    .clickable(onClick = watchLiveClick)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = Color(0xFFFFFFFF)
                )
                Text(
                    text = "Watch Live Now",
                    color = Color(0xFFFFFFFF),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
    }
}

/*
 * Thin wrappers route hero banner events into caller-owned Compose state: a loaded image clears
 * the loading flag, a failed image falls back to the channel logo, clicks forward the channel to
 * the supplied callback, and page requests start an animated pager scroll.
 */
// Small state helpers and click, image load and pager callbacks used by the live TV hero banner.
private fun currentImageUrl(state: MutableState<String>) = state.value

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun onChannelClickFirst(
    onChannelClick: (LiveChannel) -> Unit,
    channel: LiveChannel
) {
    onChannelClick(channel)
}

internal fun onPainterSuccessFirst(
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Success
) {
    setLoading(isLoading, false)
}

internal fun onPainterErrorFirst(
    logoUrl: String,
    imageUrl: MutableState<String>,
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Error
) {
    // The fallback applies only while the shown URL differs from a non-blank logo, so it cannot
    // loop; e.g. a poster fails, so the URL becomes the logo, and if the logo then fails, this
    // branch sets loading to true.
    if (currentImageUrl(imageUrl) != logoUrl && logoUrl.isNotBlank()) {
        setHeroImageUrl(imageUrl, logoUrl)
    } else {
        setLoading(isLoading, true)
    }
}

internal fun onPainterSuccessSecond(
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Success
) {
    setLoading(isLoading, false)
}

internal fun onPainterErrorSecond(
    logoUrl: String,
    imageUrl: MutableState<String>,
    isLoading: MutableState<Boolean>,
    it: AsyncImagePainter.State.Error
) {
    // Uses the same fallback rule as onPainterErrorFirst.
    if (currentImageUrl(imageUrl) != logoUrl && logoUrl.isNotBlank()) {
        setHeroImageUrl(imageUrl, logoUrl)
    } else {
        setLoading(isLoading, true)
    }
}

internal fun onChannelClickSecond(
    onChannelClick: (LiveChannel) -> Unit,
    channel: LiveChannel
) {
    onChannelClick(channel)
}

internal fun onChannelClickThird(
    onChannelClick: (LiveChannel) -> Unit,
    channel: LiveChannel
) {
    onChannelClick(channel)
}

internal fun onPagerScrollRequested(
    scope: CoroutineScope,
    pagerState: PagerState,
    page: Int
) {
    // animateScrollToPage suspends until the animation ends, so it runs in a coroutine launched on
    // scope and the caller returns at once.
    scope.launch {
        pagerState.animateScrollToPage(page)
    }
}

/*
 * Renders a TV home-screen hero carousel of live channel slides on a Compose HorizontalPager,
 * whose PagerState is the single record of the current page. The pager, an overlaid counter with
 * previous and next buttons, and a row of page dots all read that state. Every navigation path
 * (timer, button or dot) goes through animateScrollToPage, launched in one remembered coroutine
 * scope. Focus anywhere inside the carousel is held in a shared flag that pauses the timed
 * advance, and wrap-around arithmetic keeps every target page within 0 until slides.size.
 */
// ── HERO CAROUSEL ─────────────────────────────────────────
// Auto-advancing live channel hero carousel for TV, with prev/next controls and page dots.
@Composable
internal fun SmartTvLiveHeroSlider(
    slides: List<HomeHeroSlide>,
    channelLogoMap: Map<String, Int>,
    onPlayChannel: (LiveChannel) -> Unit
) {
    // Nothing is drawn for an empty list. Returning here also means every modulo by slides.size
    // below runs with a size of at least one.
    if (slides.isEmpty()) return

    // The pager state drives everything below: the visible page, the counter text, the selected
    // dot and the wrap-around targets.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    // One scope tied to this composable launches all manual scrolls, so they are cancelled when
    // the carousel leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Written by the Column's onFocusChanged and read both as a LaunchedEffect key and inside the
    // auto-advance loop.
    val isSliderFocused = remember { mutableStateOf(false) }

    // Auto-slide while the slider isn't focused; restarts when the slide count or focus changes
    LaunchedEffect(slides.size, isSliderFocused.value) {
        // With one slide there is nothing to advance to, and while focused the effect ends here. A
        // later focus change restarts the effect because the flag is one of its keys.
        if (slides.size <= 1 || isSliderFocused.value) return@LaunchedEffect

        // Advance every 6500ms unless a scroll is in progress or the slider is focused
        while (true) {
            delay(6500)
            // A tick is skipped while a swipe or animated scroll is running so the two do not
            // compete. The flag is checked again here because it is read live on each pass.
            if (!pagerState.isScrollInProgress && !isSliderFocused.value) {
                // Example with 4 slides: page 3 gives (3 + 1) % 4 = 0, so the carousel wraps back
                // to the first slide.
                val nextPage = (pagerState.currentPage + 1) % slides.size
                animateToPage(pagerState, nextPage)
            }
        }
    }

    // Remembered so the gradient object is built once and reused across recompositions rather than
    // recreated each time.
    val brandGlassBrush = remember {
        Brush.linearGradient(
            colors = listOf(
                Color(0x66FF0080), // Magenta edge
                Color(0x33FFFFFF), // Soft white
                Color(0x6600E5FF)  // Cyan edge
            )
        )
    }

    // hasFocus is true when this Column or any descendant, such as the previous or next button,
    // holds focus. Moving focus onto the controls therefore pauses auto-advance.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, top = 6.dp, bottom = 6.dp)
            .onFocusChanged { isSliderFocused.value = it.hasFocus }
            .testTag("smart_tv_live_hero_slider")
    ) {
        // ── Sleek Horizontal Banner Container ──
        val bannerShape = RoundedCornerShape(20.dp)

        // Clipping to bannerShape before the background and border keeps the pages and the
        // overlaid controls inside the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(262.dp)
                .clip(bannerShape)
                .background(Color(0xFF060913))
                .border(1.2.dp, brandGlassBrush, bannerShape)
        ) {
            // beyondViewportPageCount = 1 keeps one extra page composed on each side of the
            // visible one, so the neighbour is already laid out when a scroll begins.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1
            ) { index ->
                val slide = slides[index]
                // Each page gets its own index and the pager scope as pageState, along with the
                // shared logo map and play callback.
                SmartTvLiveHeroPage(
                    slides = slides,
                    channelNumbers = channelLogoMap,
                    context = context,
                    onChannelSelected = onPlayChannel,
                    page = index
                )
            }

            // Controls positioned over the slider in the TOP RIGHT corner for seamless overlay
            if (slides.size > 1) {
                // Shown only with two or more slides, since a single page has nowhere to go.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Channel Index Counter
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xB8060913))
                            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        // currentPage is zero-based, so the first slide reads 1 / N. For example,
                        // page 2 of 5 shows 3 / 5.
                        Text(
                            text = "${pagerState.currentPage + 1} / ${slides.size}",
                            color = Color(0xFFE2E8F0),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Previous Channel Carousel Button
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color(0xB8060913))
                            .border(1.dp, Color.White.copy(alpha = 0.26f), CircleShape)
                            .tvGeminiFocusable(
                                shape = CircleShape,
                                focusedScale = 1.06f
                            )
                            .onFocusChanged { if (it.isFocused) scrollPreviousOnFocus(scope, pagerState, slides) }
                            .clickable { scrollPreviousOnClick(scope, pagerState, slides) }
                            .testTag("tv_live_hero_prev_btn"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "Previous Live Channel",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                    }

                    // Next Channel Carousel Button
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color(0xB8060913))
                            .border(1.dp, Color.White.copy(alpha = 0.26f), CircleShape)
                            .tvGeminiFocusable(
                                shape = CircleShape,
                                focusedScale = 1.06f
                            )
                            .onFocusChanged { if (it.isFocused) scrollNextOnFocus(scope, pagerState, slides) }
                            .clickable { scrollNextOnClick(scope, pagerState, slides) }
                            .testTag("tv_live_hero_next_btn"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "Next Live Channel",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }

        // Page dots indicator below the slider
        if (slides.size > 1) {
            // The dot row is also limited to two or more slides, matching the overlay controls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (iteration in 0 until slides.size) {
                    // The dot matching currentPage is drawn wider (24dp versus 7dp) and filled
                    // with the gradient brush. Clicking any dot jumps straight to its page.
                    val isSelected = pagerState.currentPage == iteration
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .height(6.dp)
                            .width(if (isSelected) 24.dp else 7.dp)
                            .clip(CircleShape)
                            .then(
                                if (isSelected) Modifier.background(NeliLogoGradientBrush)
                                else Modifier.background(Color(0xFF475569))
                            )
                            .clickable { scrollToPage(scope, pagerState, iteration) }
                            .testTag("tv_live_hero_dot_$iteration")
                    )
                }
            }
        }
    }
}

/**
 * Passed as the previous button's onFocusedAction. Adding slides.size before the modulo keeps the
 * value non-negative: with 5 slides, page 0 gives (0 - 1 + 5) % 5 = 4. currentPage is read inside
 * the launched coroutine, at the moment it runs.
 */
private fun scrollPreviousOnFocus(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch { scrollToPreviousHeroPage(pagerState, slides) }
}

/**
 * Same wrap-around arithmetic as the focus variant, run when the previous button is clicked.
 */
private fun scrollPreviousOnClick(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch { scrollToPreviousHeroPage2(pagerState, slides) }
}

/**
 * Passed as the next button's onFocusedAction. With 5 slides, page 4 gives (4 + 1) % 5 = 0,
 * wrapping to the start.
 */
private fun scrollNextOnFocus(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch { scrollToNextHeroPage(pagerState, slides) }
}

/**
 * Same forward wrap as the focus variant, run when the next button is clicked.
 */
private fun scrollNextOnClick(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, slides: List<HomeHeroSlide>) {
    scope.launch { scrollToNextHeroPage2(pagerState, slides) }
}

/**
 * Called from a dot with its loop index, which lies in 0 until slides.size. The target is
 * therefore always a valid page and needs no wrap-around.
 */
private fun scrollToPage(scope: kotlinx.coroutines.CoroutineScope, pagerState: PagerState, index: Int) {
    scope.launch { scrollHeroPage(pagerState, index) }
}

/*
 * Draws one full-screen page of a TV live hero pager. It layers a channel-tinted gradient, artwork
 * loaded with Coil, two darkening scrims and a left-hand text column, with a channel logo chip in
 * the bottom-right corner. The page resolves everything from `slides[page]` and the channel-number
 * map. It keeps two pieces of state, the current artwork URL and a failure flag, which together
 * let a broken artwork image fall back once to the channel logo. Selecting the watch button passes
 * the slide's channel to `onChannelSelected`.
 */
// One page of the smart TV live hero slider: artwork, channel badges, titles and the watch button.
@Composable
private fun PagerScope.SmartTvLiveHeroPage(
    slides: List<HomeHeroSlide>,
    channelNumbers: Map<String, Int>,
    context: Context,
    onChannelSelected: (LiveChannel) -> Unit,
    page: Int,
) {
    // `page` must be a valid index into `slides`, because indexing a list out of range throws.
    val slide = slides[page]
    val channel = slide.channel
    // This is null when the map has no entry for the channel id; every number-dependent element
    // below then stays hidden.
    val channelNumber = channelNumbers[channel.id]
    // The palette is recomputed only when the channel's id, name or categories change, not on
    // every recomposition.
    val glow = remember(channel.id, channel.name, channel.categories) { resolveChannelGlowPalette(channel) }
    val logoUrl = remember(channel.id, channel.name) { ChannelRepository.resolveGuaranteedChannelLogoUrl(channel) }
    // The state starts as the slide's own artwork URL and is recreated when the slide id or that
    // URL changes. The error handlers below may replace it with the logo URL.
    var artworkUrl by remember(slide.id, slide.artworkUrl) {
        mutableStateOf(slide.artworkUrl)
    }
    // Keyed on `artworkUrl`, so switching to the logo URL recreates this flag as
    // `logoUrl.isBlank()`, which is false for a real logo. The `true` written beside that switch
    // lands on the discarded state, so the logo still gets its own load attempt. A blank starting
    // URL counts as failed immediately.
    var artworkFailed by remember(slide.id, artworkUrl) { mutableStateOf(artworkUrl.isBlank()) }
    // With a limit of 2, only the first bullet splits the title: "Sports • Live • HD" gives
    // "Sports" and "Live • HD". Titles without a bullet go through `splitHeroDisplayTitle`.
    val (titleMain, titleCyan) = remember(slide.displayTitle) {
        // A bullet in the title splits it into a plain part and a branded part.
        if (slide.displayTitle.contains("•")) {
            val parts = slide.displayTitle.split("•", limit = 2)
            parts[0].trim() to (if (parts.size > 1) parts[1] else "").trim()
        } else {
            splitHeroDisplayTitle(slide.displayTitle)
        }
    }
    // Falls back in order: the trimmed `category`, then the first non-blank entry of `categories`
    // (untrimmed), then "Live TV". For example, category "  " with categories ["", "News"] gives
    // "News".
    val categoryLabel = remember(channel.category, channel.categories) {
        channel.category.trim().ifBlank {
            channel.categories.firstOrNull { category -> category.isNotBlank() }.orEmpty()
        }.ifBlank { "Live TV" }
    }
    // The request is rebuilt only when the slide, the artwork URL or the layout mode changes. A
    // blank URL becomes null data, so Coil has nothing to fetch. The image is decoded at 1280×720,
    // sent with a browser-style User-Agent header, and cached in memory and on disk.
    val artworkRequest = remember(slide.id, artworkUrl, slide.isTvLandscape) {
        ImageRequest.Builder(context)
            .data(artworkUrl.ifBlank { null })
            .addHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36",
            )
            .size(1280, 720)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .build()
    }
    // This diagonal backdrop runs from near-black into the channel's glow colours at 42% and 24%
    // alpha. It is all that shows behind the scrims when no artwork is displayed.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF060913),
                        glow.primaryGlow.copy(alpha = 0.42f),
                        glow.secondaryGlow.copy(alpha = 0.24f),
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(1100f, 520f),
                ),
            ),
    ) {
        // Landscape slides fill the whole page with a centre crop. Other slides occupy only the
        // right 56%, cropped from the top centre.
        if (slide.isTvLandscape) {
            // Once `artworkFailed` is true, the image is removed from composition entirely rather
            // than left as an empty image.
            if (!artworkFailed && artworkUrl.isNotBlank()) {
                AsyncImage(
                    model = artworkRequest,
                    contentDescription = "${slide.displayTitle} Live TV banner",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.Center,
                    onSuccess = {
                        artworkFailed = false
                    },
                    onError = {
                        if (logoUrl.isNotBlank() && artworkUrl != logoUrl) {
                            // First failure on the slide's artwork switches to the logo. This only
                            // happens when a logo exists and differs from the URL that just
                            // failed.
                            artworkUrl = logoUrl
                            artworkFailed = true
                        } else {
                            // Reached when the logo itself failed or there was no distinct logo to
                            // try. The URL key is unchanged, so the flag sticks and only the
                            // gradient backdrop remains.
                            artworkFailed = true
                        }
                    },
                )
            }
        } else {
            // Same guard as the landscape branch, so both layouts share one failure state.
            if (!artworkFailed && artworkUrl.isNotBlank()) {
                AsyncImage(
                    model = artworkRequest,
                    contentDescription = "${channel.name} Live TV artwork",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxWidth(0.56f)
                        .fillMaxHeight(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopCenter,
                    onSuccess = {
                        artworkFailed = false
                    },
                    onError = {
                        if (logoUrl.isNotBlank() && artworkUrl != logoUrl) {
                            // Same one-step fallback to the logo as in the landscape branch.
                            artworkUrl = logoUrl
                            artworkFailed = true
                        } else {
                            // Terminal failure for portrait artwork, which leaves the backdrop
                            // visible behind the text.
                            artworkFailed = true
                        }
                    },
                )
            }
        }
        // The left side is nearly opaque and the right side clear, so text in the left 62% stays
        // readable over any artwork.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color(0xF705070E),
                        0.38f to Color(0xE005070E),
                        0.58f to Color(0x8805070E),
                        0.78f to Color(0x2605070E),
                        1f to Color.Transparent,
                    ),
                ),
        )
        // Darkens the top slightly and the bottom strongly, which sets off the logo chip and the
        // button row.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x4005070E),
                        0.55f to Color.Transparent,
                        1f to Color(0xCC05070E),
                    ),
                ),
        )
        // The column takes 62% of the width and is centred vertically at the start edge, so it
        // overlaps the portrait artwork's 56% by a little.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(0.62f)
                .padding(start = 28.dp, top = 18.dp, end = 16.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                LiveIndicatorBadge()
                // Zero and negative numbers are treated as absent, the same as a missing map
                // entry.
                if (channelNumber != null && channelNumber > 0) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xDD080D1B))
                            .border(1.dp, NeliGenreCyan.copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 2.5.dp),
                    ) {
                        // The number is padded to at least two digits: 7 shows as "CH 07", while
                        // 123 shows as "CH 123".
                        Text(
                            text = "CH ${channelNumber.toString().padStart(2, '0')}",
                            color = NeliGenreCyan,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.6.sp,
                        )
                    }
                }
                // This badge always appears, because `categoryLabel` can never be blank.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 2.5.dp),
                ) {
                    Text(
                        text = "$categoryLabel • HD",
                        color = Color(0xFFE2E8F0),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both title parts share one row and are limited to one line each, so a long first
                // part can ellipsize before the branded part.
                Text(
                    text = titleMain,
                    color = Color.White,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.6).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The gradient-brush part is omitted when the split produced nothing after the
                // bullet.
                if (titleCyan.isNotBlank()) {
                    Text(
                        text = titleCyan,
                        style = TextStyle(
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = (-0.5).sp,
                            brush = NeliLogoGradientBrush,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The subtitle is capped at two lines, so long descriptions cannot push the button row
            // off the page.
            Text(
                text = slide.subtitle,
                color = Color(0xFFD4D8E4),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both the TV focus modifier's `onClick` and `clickable` invoke the same callback,
                // so remote and touch selection behave alike.
                Row(
                    modifier = Modifier
                        .tvPlayerControlFocus(
                            shape = RoundedCornerShape(24.dp),
                            focusedScale = 1.05f,
                            borderWidth = 2.2.dp,
                            onClick = { onChannelSelected(channel) },
                        )
                        .clip(RoundedCornerShape(24.dp))
                        .background(NeliLogoButtonBrush)
                        .clickable {
                            onChannelSelected(channel)
                        }
                        .padding(horizontal = 22.dp, vertical = 10.dp)
                        .testTag("tv_live_hero_watch_btn_$page"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Watch ${channel.name} Live",
                        tint = Color.White,
                        modifier = Modifier.size(19.dp),
                    )
                    Text(
                        text = "Watch Live Now",
                        color = Color.White,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                // The hint uses the same positive-number condition as the channel badge, so the
                // two appear together.
                if (channelNumber != null && channelNumber > 0) {
                    Text(
                        text = "Press OK to tune in",
                        color = Color(0xFF94A3B8),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }
        // The logo chip is skipped when no logo URL resolved. In that case the artwork fallback in
        // the error handlers is also never taken.
        if (logoUrl.isNotBlank()) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xCC060913))
                    .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Unlike the artwork request, this one is built inline on each composition. It
                    // decodes at 96×96 for a 26 dp slot and skips the crossfade.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(logoUrl)
                            .size(96, 96)
                            .crossfade(false)
                            .build(),
                        contentDescription = "${channel.name} logo",
                        modifier = Modifier
                            .size(26.dp)
                            .clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Fit,
                    )
                    // The channel name is limited to one line with an ellipsis, so a long name
                    // cannot widen the chip past the row.
                    Text(
                        text = channel.name,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// Portrait hero poster specifications for the mobile home screen, each pairing
// a set of channel name keywords with its poster image URL.
private val MobileHeroPortraitSpecs = listOf(
    MobileHeroPosterSpec(listOf("azam one", "azamone"), "https://web1.azamtvltd.co.tz/files/MasterChef%20Azam%20ONE%20-%20posterImage.png"),
    MobileHeroPosterSpec(listOf("azam two", "azamtwo"), "https://web1.azamtvltd.co.tz/files/ORHAN%20-%20Poster%20Image2.png"),
    MobileHeroPosterSpec(listOf("sinema zetu", "sinemazetu"), "https://web1.azamtvltd.co.tz/files/SinemaZetu.jpg"),
    MobileHeroPosterSpec(listOf("azam sports 1", "azam sport 1", "azamsport1"), "https://web1.azamtvltd.co.tz/files/Azam%20Sports%201%20HD8b7d42.png"),
    MobileHeroPosterSpec(listOf("azam sports 2", "azam sport 2", "azamsport2"), "https://web1.azamtvltd.co.tz/files/Azam%20Sports%202%20HD8a9eeb.png"),
    MobileHeroPosterSpec(listOf("azam sports 4", "azam sport 4", "azamsport4"), "https://web1.azamtvltd.co.tz/files/Azam%20Sports%204%20HD.jpg"),
    MobileHeroPosterSpec(listOf("utv"), "https://web1.azamtvltd.co.tz/files/UTV9eaf07.png"),
    MobileHeroPosterSpec(listOf("zbc 2", "zbc2"), "https://web1.azamtvltd.co.tz/files/ZBC%202.png"),
    MobileHeroPosterSpec(listOf("bbc news", "bbc world"), "https://web1.azamtvltd.co.tz/files/BBCWorldNews_posterImage.png"),
    MobileHeroPosterSpec(listOf("espn 7", "espn7", "espn"), "https://web1.azamtvltd.co.tz/files/ESPN%20-%20PosterImage.png"),
    MobileHeroPosterSpec(listOf("kix"), "https://web1.azamtvltd.co.tz/files/KIX.png"),
    MobileHeroPosterSpec(listOf("cnn"), "https://web1.azamtvltd.co.tz/files/CNNe78ef0.png"),
    MobileHeroPosterSpec(listOf("cbeebies", "cbeebabies"), "https://web1.azamtvltd.co.tz/files/Cbeebies23d0ad.png"),
    MobileHeroPosterSpec(listOf("nina tv", "ninatv"), "https://web1.azamtvltd.co.tz/files/Ninatv.png"),
    MobileHeroPosterSpec(listOf("colors"), "https://web1.azamtvltd.co.tz/files/Colors932bbc.png"),
    MobileHeroPosterSpec(listOf("fix & fox", "fix and fox", "fix&fox"), "https://web1.azamtvltd.co.tz/files/Fix&Fox.png"),
    MobileHeroPosterSpec(listOf("foodies"), "https://web1.azamtvltd.co.tz/files/Foodiesa42251.png"),
    MobileHeroPosterSpec(listOf("national geo", "nat geo", "wild"), "https://web1.azamtvltd.co.tz/files/NationalGeoWild.png")
)

/*
 * Renders the live TV home tab from a raw channel list. The list is put in priority order by
 * ChannelRepository, narrowed to the selected category, and checked against NeliAdminManager to
 * collect the ids of locked channels. Each derived value is cached with remember and keyed on its
 * inputs, so it is recomputed only when those inputs change. The pull-to-refresh container then
 * splits on isSmartTv: TvLiveTvHome gets the precomputed ranks and locks, while phones get a
 * LazyColumn with an inset spacer, an optional admin banner and the hero slider.
 */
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
    isOfflineMode: Boolean,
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
                showHero = !isOfflineMode,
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

                    // Offline, the strip stands where the live hero would be.
                    if (isOfflineMode) {
                        item { OfflineBannerItem() }
                    } else {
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

                    // Category chips over the grid; a chip hands "All" for "All Channels".
                    item(contentType = "live_categories") {
                        val chip = LiveTvCategoryChipItem(livePanelCategories, selectedCategory, isAllChannels, isSmartTv) { CategoryChipClick(onCategoryChange, it)() }
                        LazyRow(contentPadding = PaddingValues(horizontal = NeliHorizontalPadding, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(livePanelCategories.size) { index -> with(chip) { invoke(index) } }
                        }
                    }

                    // The channel grid: one item per row of liveChannelColumnCount channels, with
                    // the ads that follow some rows.
                    val channelRow = ChannelRowItemContent(
                        chunkedChannels, liveChannelColumnCount, lockedIds, stableChannelRank, isSmartTv, onChannelClick
                    )
                    items(
                        chunkedChannels.size,
                        key = IndexedChannelKey({ index, _ -> "live_channel_row_$index" }, chunkedChannels),
                        contentType = IndexedChannelContentType(chunkedChannels)
                    ) { index -> with(channelRow) { _rowItem(index) } }
                }
            }
        }
    }
}

/*
 * Shows a full-width hero slider of live TV slides that advances on its own timer.
 * LiveTvHeroBanner holds the pager state, a coroutine scope and the screen profile, and runs the
 * auto-advance loop. It passes all of these, with the BoxWithConstraints scope, to
 * liveTvHeroBannerContent to draw the slides.
 */
@Composable
private fun LiveTvHeroBanner(
    heroSlides: List<HomeHeroSlide>,
    heroHeight: Dp,
    showIndicators: Boolean,
    showBadge: Boolean,
    onChannelClick: (LiveChannel) -> Unit,
) {
    // The page count is read through a lambda, so the pager follows the current list size.
    val pagerState = rememberPagerState(pageCount = { heroSlides.size })
    val coroutineScope = rememberCoroutineScope()
    val profile = rememberNeliScreenProfile()

    // Moves to the next slide every 5.5 seconds unless the user is scrolling.
    LaunchedEffect(heroSlides.size) {
        // The effect is keyed on the slide count, so the loop restarts when it changes; with zero
        // or one slide there is nothing to advance to.
        if (heroSlides.size <= 1) return@LaunchedEffect
        while (true) {
            delay(5_500L)
            if (!pagerState.isScrollInProgress) {
                // The modulo wraps the last slide back to the first: with 4 slides, page 3 goes to
                // (3+1)%4 = 0.
                scrollToNextHeroPage(pagerState, heroSlides)
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("azam_priority_hero_slider"),
    ) {
        liveTvHeroBannerContent(
            profile = profile,
            showBadge = showBadge,
            pagerState = pagerState,
            showIndicators = showIndicators,
            heroHeight = heroHeight,
            heroSlides = heroSlides,
            onChannelClick = onChannelClick,
            coroutineScope = coroutineScope,
            scope = this@BoxWithConstraints,
        )
    }
}

// The slides of LiveTvHeroBanner: a pager of LiveTvHeroBannerPage sized by the width the banner
// gets (under 600 dp compact, under 840 dp medium, else expanded), with page dots below the
// slides when showIndicators is set and there is more than one slide.
@Composable
private fun liveTvHeroBannerContent(
    profile: NeliScreenProfile,
    showBadge: Boolean,
    pagerState: PagerState,
    showIndicators: Boolean,
    heroHeight: Dp,
    heroSlides: List<HomeHeroSlide>,
    onChannelClick: (LiveChannel) -> Unit,
    coroutineScope: CoroutineScope,
    scope: BoxWithConstraintsScope,
) {
    val width = scope.maxWidth
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(heroHeight)) { page ->
            LiveTvHeroBannerPage(
                slides = heroSlides,
                onChannelClick = onChannelClick,
                isCompact = width < 600.dp,
                isMedium = width >= 600.dp && width < 840.dp,
                isExpanded = width >= 840.dp,
                page = page
            )
        }
        if (showIndicators && heroSlides.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
            ) {
                heroSlides.indices.forEach { index ->
                    Box(
                        modifier = Modifier
                            .size(if (index == pagerState.currentPage) 8.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (index == pagerState.currentPage) Color.White else Color.White.copy(alpha = 0.4f))
                    )
                }
            }
        }
    }
}
