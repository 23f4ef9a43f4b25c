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

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.ChannelRepository
import com.example.data.HarakaPayRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliAdminManager
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.data.NeliSupabaseSyncManager
import com.example.data.OfflineDownloadManager
import com.example.model.DownloadQualityOption
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.player.NeliCastManager
import com.example.ui.NeliViewModel
import com.example.ui.components.BottomNavTab
import com.example.ui.components.LockedChannelQuickPayPopup
import com.example.ui.components.NeliBottomBar
import com.example.ui.components.TopNavBar
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliLogoButtonBrush
import com.example.ui.theme.NeliSurface
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.theme.NeliThemeManager
import com.example.ui.tv.NeliTvDetector
import com.example.ui.tv.NeliTvSideNavigationRail
import com.example.ui.tv.NeliTvTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.min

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

    val isOfflineMode by neliViewModel.isOfflineMode.collectAsState()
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

    // The tick starts at 0, so the first composition does nothing. Each increase from the host
    // re-runs the effect, but only on TV, where it drops any open search or genre page and moves
    // to the discovery tab.
    LaunchedEffect(externalTvVoiceSearchTick) {
        if (externalTvVoiceSearchTick > 0 && isTvDevice) {
            isSearchOpen = false
            activeGenrePage = null
            neliViewModel.selectTab(BottomNavTab.DISCOVERY)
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
    var selectedChannel by remember { mutableStateOf<LiveChannel?>(null) }
    var pendingChannelAfterPayment by remember { mutableStateOf<LiveChannel?>(null) }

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

    var lastTappedChannelId by remember { mutableStateOf("") }
    var lastTappedChannelAtMs by remember { mutableLongStateOf(0L) }
    var pendingDownloadMedia by remember { mutableStateOf<MediaContent?>(null) }
    var selectedDownloadQuality by remember { mutableStateOf(DownloadQualityOption.STANDARD_480P) }

    // Channel taps are routed in priority order. A locked channel for a non-premium user opens the
    // quick-pay popup by setting selectedChannel, and the lock check comes first, so such a
    // channel is never cast or played. Otherwise a cast connection wins over local playback.
    val onLiveChannelSelected: (LiveChannel) -> Unit = { channel ->
        lastTappedChannelId = channel.id
        lastTappedChannelAtMs = System.currentTimeMillis()
        if (!isPremiumUser && NeliAdminManager.isChannelLocked(channel.id)) {
            pendingChannelAfterPayment = channel
            selectedChannel = channel
        } else if (isCastConnected) {
            NeliCastManager.castLiveChannel(context, channel)
        } else {
            onChannelSelected(channel)
        }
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
            onCastChannel = { channel -> onChannelSelected(channel) }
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
            modifier.fillMaxSize()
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
                { media, quality -> neliViewModel.downloadMedia(media, quality) },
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
            pendingDownloadMedia = pendingDownloadMedia,
            selectedDownloadQuality = selectedDownloadQuality,
            currentUser = currentUser,
            authError = authError,
            isAuthLoading = isAuthLoading,
            firebaseConfig = firebaseConfig,
            usernameUpdateMessage = usernameUpdateMessage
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
                        { searchQuery = it },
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
                                    // Tapping Watch opens the library on its downloads view. It
                                    // does not dismiss the popup itself, which stays until the
                                    // timer runs out.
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
