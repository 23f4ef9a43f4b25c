/*
 * The full player NeliApp shows for a live channel, a movie or an episode. It draws the shared
 * controller's player in the app's surface player view, with the touch layer (tap for controls,
 * double tap to seek or pause, drag for brightness and volume), the controls, a buffering and stall
 * hint, and the error with Retry. Below the video, in portrait, come the title, My List and download
 * buttons, the series' episodes and related titles; a short drama gets the vertical swipe player
 * instead. The screen follows the controller's current channel, so switching inside it keeps
 * everything in step. It reports the channel to realtime analytics, keeps the screen on and hides
 * the system bars while shown; leaving it saves watch progress and restores the window. The
 * controller belongs to NeliApp, which releases it.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.data.ChannelRepository
import com.example.data.MediaContentRepository
import com.example.data.NeliDeepLinkManager
import com.example.data.NeliRealtimeAnalyticsManager
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.player.NetworkQualityMode
import com.example.player.PlayerUiState
import com.example.ui.components.BrightnessVolumeGestureOverlay
import com.example.ui.components.DoubleTapSeekFeedback
import com.example.ui.components.DoubleTapZone
import com.example.ui.components.GestureControlFeedback
import com.example.ui.components.GestureControlType
import com.example.ui.components.PlayerGestureHelper
import com.example.ui.components.PlayerGestureTouchSurface
import com.example.ui.components.lambdaNeg296926210
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliNeonCyan
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.tv.NeliTvDetector
import kotlinx.coroutines.delay

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerScreen(
    channel: LiveChannel,
    onClose: () -> Unit,
    modifier: Modifier,
    playerController: LivePlayerController,
    initialSeekMs: Long?,
    onInitialSeekConsumed: () -> Unit,
    onRequestPictureInPicture: () -> Unit,
    onOpenDownloads: () -> Unit,
    isInWatchlist: Boolean,
    downloadedIds: Set<String>,
    onToggleWatchlist: (MediaContent) -> Unit,
    onDownloadMedia: (MediaContent) -> Unit,
    onDownloadEpisode: (EpisodeItem) -> Unit,
    onDownloadSeason: (MediaContent, List<EpisodeItem>) -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val isTvDevice = remember(context) { NeliTvDetector.isTelevision(context) }
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val activeChannel = playerController.currentChannel.collectAsState()
    val uiState = playerController.uiState.collectAsState()
    val playbackInfo by playerController.playbackInfo.collectAsState()
    val current = activeChannel.value

    // The title behind the current item (the series of an episode) and its episodes and relatives.
    val media = remember(current.id, current.seriesId) {
        MediaContentRepository.resolveMediaForPlaybackChannel(current) ?: if (!current.isLiveBroadcast) {
            MediaContent(id = current.id, title = current.name, posterUrl = current.thumbnailUrl, streamUrl = current.streamUrl)
        } else null
    }
    val episodes = remember(media?.id) { media?.takeIf { it.isSeries }?.let { MediaContentRepository.getEpisodesForSeries(it.id) }.orEmpty() }
    val related = remember(media?.id) { media?.let { MediaContentRepository.getRelatedMedia(it.id, it.genre).take(12) }.orEmpty() }
    val currentEpisode = episodes.firstOrNull { it.id == current.id }
    val seriesTitlePrefix = media?.title.orEmpty()

    val hasStartedPlayingForChannel = remember(current.id) { mutableStateOf(false) }
    val showSubtleStallIndicator = remember(current.id) { mutableStateOf(false) }
    val areControlsVisible = remember { mutableStateOf(true) }
    // The settings sheet's quality starts at the one the shared controller plays at.
    var showSettings by remember { mutableStateOf(false) }
    var qualityMode by remember { mutableStateOf(playerController.qualityMode) }
    var doubleTapFeedback by remember { mutableStateOf<DoubleTapSeekFeedback?>(null) }
    var gestureFeedback by remember { mutableStateOf<GestureControlFeedback?>(null) }
    var brightness by remember { mutableStateOf(PlayerGestureHelper.readInitialScreenBrightness(activity, context)) }
    var volume by remember { mutableStateOf(PlayerGestureHelper.readInitialAudioVolume(context)) }

    LaunchedEffect(initialSeekMs) {
        if (initialSeekMs != null) {
            playerController.player?.seekTo(initialSeekMs)
            onInitialSeekConsumed()
        }
    }
    LaunchedEffect(uiState.value, current.id) {
        markPlayingWhenReady(uiState, hasStartedPlayingForChannel)
        monitorStallIndicator(isTvDevice, hasStartedPlayingForChannel, uiState, showSubtleStallIndicator)
    }
    LaunchedEffect(current.id) {
        NeliRealtimeAnalyticsManager.updateCurrentDeviceWatching(context, current)
    }
    // Controls hide by themselves three seconds after they were last shown.
    LaunchedEffect(areControlsVisible.value) {
        if (areControlsVisible.value) {
            delay(3_000L)
            areControlsVisible.value = false
        }
    }
    LaunchedEffect(doubleTapFeedback) {
        if (doubleTapFeedback != null) {
            delay(700L)
            doubleTapFeedback = null
        }
    }
    DisposableEffect(Unit) {
        DeviceWatchingDisposeEffect(context, false, playerController)
    }
    DisposableEffect(Unit) {
        // NeliApp always runs in an activity; without a window there is nothing to set or restore.
        val window = activity?.window ?: return@DisposableEffect EmptyDisposableEffect()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        window.decorView.post(HideSystemBarsRunnable(window, insetsController))
        PlayerScreenDisposeEffect(
            playerController, context,
            watchProgressMediaId = channel.seriesId.ifBlank { channel.id },
            isSeriesVod = channel.seriesId.isNotBlank(),
            ownsController = false,
            window = window,
            isTvDevice = isTvDevice,
            activity = activity,
            activeChannelState = activeChannel,
            insetsController = insetsController
        )
    }

    BackHandler { onClose() }

    if (media?.isShortDrama == true && episodes.isNotEmpty()) {
        VerticalDramaPlayerScreen(media, episodes, playerController, downloadedIds, isTvDevice, onClose, onDownloadSeason, modifier)
        return
    }

    // Zapping on the remote moves through the live channels in the order the list shows them.
    val switchLiveChannelByOffset: (Int) -> Unit = { offset ->
        val channels = ChannelRepository.getPrioritizedAllChannels().filter { it.isLiveBroadcast && !it.isEmbedded() }
        if (channels.isNotEmpty()) {
            val index = channels.indexOfFirst { it.id == activeChannel.value.id }
            playerController.switchChannel(channels[Math.floorMod(index + offset, channels.size)])
        }
    }
    val keyHandler = remember(isTvDevice, playerController) {
        TvRemoteKeyHandler(isTvDevice, onClose, playerController, switchLiveChannelByOffset, uiState, activeChannel, areControlsVisible)
    }
    val focusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }
    val controlsShown = areControlsVisible.value
    // Focus starts where the key handler is, and comes back there when the controls hide.
    LaunchedEffect(controlsShown) { runCatching { focusRequester.requestFocus() } }

    // The key handler acts on key-up, so OK's key-down would otherwise move focus into the controls
    // (onto Close, whose click the key-up then fires); only Up, while the controls are drawn, moves
    // focus onto them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusProperties {
                enter = { direction -> if (direction == FocusDirection.Enter) FocusRequester.Cancel else FocusRequester.Default }
                if (controlsShown) up = closeFocusRequester
            }
            .focusable()
            .onKeyEvent(keyHandler)
            .testTag("player_screen")
    ) {
        val fullVideo = isLandscape || isTvDevice
        Box(
            modifier = if (fullVideo) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        ) {
            AndroidView(
                factory = { ctx -> LayoutInflater.from(ctx).inflate(R.layout.neli_surface_player_view, null) as PlayerView },
                update = { view -> view.player = playerController.player },
                onRelease = { view -> view.player = null },
                modifier = Modifier.fillMaxSize()
            )
            PlayerGestureTouchSurface(
                isVerticalVideo = false,
                feedback = doubleTapFeedback,
                onSingleTapOutsideControl = { areControlsVisible.value = !areControlsVisible.value },
                onDoubleTapAction = { zone, x, y ->
                    when (zone) {
                        DoubleTapZone.CENTER_TOGGLE -> playerController.togglePlayPause()
                        else -> if (!activeChannel.value.isLiveBroadcast) {
                            val seconds = PlayerGestureHelper.computeCumulativeSeekSeconds(doubleTapFeedback?.zone, doubleTapFeedback?.cumulativeSeconds ?: 0, zone)
                            playerController.seekRelative(if (zone == DoubleTapZone.LEFT_REWIND) -PlayerGestureHelper.DEFAULT_SEEK_STEP_MS else PlayerGestureHelper.DEFAULT_SEEK_STEP_MS)
                            doubleTapFeedback = DoubleTapSeekFeedback(zone = zone, cumulativeSeconds = seconds, tapNormalizedX = x, tapNormalizedY = y)
                        }
                    }
                },
                onDragStart = { type ->
                    gestureFeedback = if (type == GestureControlType.BRIGHTNESS) {
                        brightness = PlayerGestureHelper.readInitialScreenBrightness(activity, context)
                        GestureControlFeedback(type = type, level = brightness, isDragging = true)
                    } else {
                        volume = PlayerGestureHelper.readCurrentAudioVolume(context, volume)
                        GestureControlFeedback(type = type, level = volume, isDragging = true)
                    }
                },
                onDrag = { type, delta, height ->
                    if (type == GestureControlType.BRIGHTNESS) {
                        brightness = PlayerGestureHelper.computeUpdatedGestureLevel(brightness, delta, height)
                        PlayerGestureHelper.applyWindowBrightness(activity, brightness)
                        gestureFeedback = GestureControlFeedback(type = type, level = brightness, isDragging = true)
                    } else {
                        volume = PlayerGestureHelper.computeUpdatedGestureLevel(volume, delta, height)
                        PlayerGestureHelper.applyDeviceMusicVolume(context, volume)
                        playerController.setVolume(if (volume <= 0.01f) 0f else 1f)
                        gestureFeedback = GestureControlFeedback(type = type, level = volume, isDragging = true)
                    }
                },
                onDragEnd = { gestureFeedback = gestureFeedback?.copy(isDragging = false, triggerToken = System.nanoTime()) },
                modifier = Modifier.fillMaxSize()
            )
            BrightnessVolumeGestureOverlay(feedback = gestureFeedback, modifier = Modifier.fillMaxSize())

            when (val state = uiState.value) {
                is PlayerUiState.Error -> Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                        .padding(16.dp)
                        .testTag("player_error"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(state.userFriendlyMessage, color = Color.White, fontSize = 14.sp)
                    Button(
                        onClick = { playerController.retry() },
                        colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                        modifier = Modifier.testTag("player_retry_button")
                    ) { Text("Retry", color = Color.White) }
                }
                PlayerUiState.Loading -> CircularProgressIndicator(color = NeliNeonCyan, modifier = Modifier.align(Alignment.Center))
                PlayerUiState.Buffering -> if (!hasStartedPlayingForChannel.value || showSubtleStallIndicator.value) {
                    CircularProgressIndicator(
                        color = NeliNeonCyan,
                        strokeWidth = if (showSubtleStallIndicator.value) 2.dp else 4.dp,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(if (showSubtleStallIndicator.value) 28.dp else 44.dp)
                            .testTag(if (showSubtleStallIndicator.value) "player_stall_indicator" else "player_buffering")
                    )
                }
                PlayerUiState.Ready -> Unit
            }

            if (areControlsVisible.value) {
                PlayerControlsOverlay(
                    title = current.name,
                    isLive = current.isLiveBroadcast,
                    isPlaying = playerController.player?.playWhenReady == true,
                    positionMs = playbackInfo.currentPosition,
                    durationMs = playbackInfo.duration,
                    nextEpisode = episodes.getOrNull(episodes.indexOfFirst { it.id == current.id } + 1)
                        ?.takeIf { currentEpisode != null },
                    onNextEpisode = { ep -> EpisodeChannelSwitchActionB(playerController, ep, seriesTitlePrefix).invoke() },
                    onClose = onClose,
                    onTogglePlay = { playerController.togglePlayPause() },
                    onSeek = { playerController.seekRelative(it) },
                    onRequestPictureInPicture = onRequestPictureInPicture,
                    onShare = { NeliDeepLinkManager.shareLiveChannel(context, current) },
                    onOpenSettings = { showSettings = true },
                    closeFocusRequester = closeFocusRequester
                )
            }
            if (showSettings) {
                PlayerSettingsSheet(qualityMode, { mode ->
                    playerController.applyNetworkQualityMode(mode)
                    qualityMode = mode
                }, { showSettings = false })
            }
        }

        if (!isLandscape && !isTvDevice) {
            PlayerDetailsList(
                current = current,
                media = media,
                episodes = episodes,
                currentEpisode = currentEpisode,
                related = related,
                seriesTitlePrefix = seriesTitlePrefix,
                playerController = playerController,
                isInWatchlist = isInWatchlist,
                downloadedIds = downloadedIds,
                onToggleWatchlist = onToggleWatchlist,
                onDownloadMedia = onDownloadMedia,
                onDownloadEpisode = onDownloadEpisode,
                onDownloadSeason = onDownloadSeason,
                onOpenDownloads = onOpenDownloads
            )
        }
    }
}

@Composable
private fun PlayerControlsOverlay(
    title: String,
    isLive: Boolean,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    nextEpisode: EpisodeItem?,
    onNextEpisode: (EpisodeItem) -> Unit,
    onClose: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeek: (Long) -> Unit,
    onRequestPictureInPicture: () -> Unit,
    onShare: () -> Unit,
    onOpenSettings: () -> Unit,
    closeFocusRequester: FocusRequester,
) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp).align(Alignment.TopStart),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose, modifier = Modifier.focusRequester(closeFocusRequester).testTag("player_close_button")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close player", tint = Color.White)
            }
            Text(
                text = title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).testTag("player_title")
            )
            if (isLive) Text("LIVE", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black, modifier = Modifier.background(NeliMagenta, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
            IconButton(onClick = onRequestPictureInPicture, modifier = Modifier.testTag("player_pip_button")) {
                Icon(Icons.Default.PictureInPictureAlt, "Picture in picture", tint = Color.White)
            }
            IconButton(onClick = onShare, modifier = Modifier.testTag("player_share_button")) {
                Icon(Icons.Default.Share, "Share", tint = Color.White)
            }
            IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("player_settings_button")) {
                Icon(Icons.Default.Settings, "Player settings", tint = Color.White)
            }
        }
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!isLive) IconButton(onClick = { onSeek(-PlayerGestureHelper.DEFAULT_SEEK_STEP_MS) }) { Icon(Icons.Default.Replay10, "Back 10 seconds", tint = Color.White, modifier = Modifier.size(34.dp)) }
            IconButton(onClick = onTogglePlay, modifier = Modifier.testTag("player_play_pause_button")) {
                Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "Pause" else "Play", tint = Color.White, modifier = Modifier.size(44.dp))
            }
            if (!isLive) IconButton(onClick = { onSeek(PlayerGestureHelper.DEFAULT_SEEK_STEP_MS) }) { Icon(Icons.Default.Forward10, "Forward 10 seconds", tint = Color.White, modifier = Modifier.size(34.dp)) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp).align(Alignment.BottomStart),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!isLive && durationMs > 0) {
                Text(
                    "${com.example.data.NeliWatchProgressManager.formatTimeMs(positionMs)} / ${com.example.data.NeliWatchProgressManager.formatTimeMs(durationMs)}",
                    color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f)
                )
            } else {
                Box(Modifier.weight(1f))
            }
            if (nextEpisode != null) {
                OutlinedButton(onClick = { onNextEpisode(nextEpisode) }, modifier = Modifier.testTag("player_next_episode_button")) {
                    Icon(Icons.Default.SkipNext, null, tint = Color.White)
                    Text("Next episode", color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}

/** The player's settings: the stream quality, applied to the playing stream at once. */
@Composable
private fun PlayerSettingsSheet(selected: NetworkQualityMode, onSelect: (NetworkQualityMode) -> Unit, onClose: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.85f))
            .padding(8.dp)
            .testTag("player_settings_sheet")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Quality", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose, content = lambdaNeg296926210)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(NetworkQualityMode.entries) { mode ->
                FilterChip(
                    selected = mode == selected,
                    onClick = { onSelect(mode) },
                    label = { Text(mode.label, fontSize = 12.sp) },
                    modifier = Modifier.testTag("player_quality_${mode.name}")
                )
            }
        }
    }
}

@Composable
private fun PlayerDetailsList(
    current: LiveChannel,
    media: MediaContent?,
    episodes: List<EpisodeItem>,
    currentEpisode: EpisodeItem?,
    related: List<MediaContent>,
    seriesTitlePrefix: String,
    playerController: LivePlayerController,
    isInWatchlist: Boolean,
    downloadedIds: Set<String>,
    onToggleWatchlist: (MediaContent) -> Unit,
    onDownloadMedia: (MediaContent) -> Unit,
    onDownloadEpisode: (EpisodeItem) -> Unit,
    onDownloadSeason: (MediaContent, List<EpisodeItem>) -> Unit,
    onOpenDownloads: () -> Unit,
) {
    val context = LocalContext.current
    val relatedRow = remember(related, playerController) { PlayerScreenItemContent(related, playerController, context) }
    val episodeCard = EpisodeCardContent(episodes, currentEpisode, downloadedIds, playerController, seriesTitlePrefix, onDownloadEpisode, context, media)
    val episodePill = remember(episodes, currentEpisode, playerController, seriesTitlePrefix) {
        EpisodeQuickPillContent(episodes, currentEpisode, playerController, seriesTitlePrefix)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("player_details_list"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(current.name, color = NeliTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("player_details_title"))
                val subtitle = current.currentProgram.ifBlank { current.description }
                if (subtitle.isNotBlank()) Text(subtitle, color = NeliTextSecondary, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        if (media != null) {
            item {
                val downloaded = downloadedIds.contains(currentEpisode?.id ?: media.id)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { onToggleWatchlist(media) }, modifier = Modifier.testTag("player_watchlist_button")) {
                        Icon(if (isInWatchlist) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, tint = NeliMagenta)
                        Text(if (isInWatchlist) "In My List" else "My List", color = NeliTextPrimary, fontSize = 12.sp)
                    }
                    OutlinedButton(
                        onClick = { if (currentEpisode != null) onDownloadEpisode(currentEpisode) else onDownloadMedia(media) },
                        modifier = Modifier.testTag("player_download_button")
                    ) {
                        Icon(if (downloaded) Icons.Default.DownloadDone else Icons.Default.Download, null, tint = NeliNeonCyan)
                        Text(if (downloaded) "Downloaded" else "Download", color = NeliTextPrimary, fontSize = 12.sp)
                    }
                    OutlinedButton(onClick = onOpenDownloads, modifier = Modifier.testTag("player_open_downloads_button")) {
                        Text("Downloads", color = NeliTextPrimary, fontSize = 12.sp)
                    }
                }
            }
        }
        if (media != null && episodes.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Episodes", color = NeliTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = { onDownloadSeason(media, episodes) }, modifier = Modifier.testTag("player_download_season_button")) {
                        Text("Download all", color = NeliTextPrimary, fontSize = 12.sp)
                    }
                }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.height(40.dp)) {
                    items(episodes.size) { index -> episodePill(this, index) }
                }
            }
            items(episodes.size, itemContent = episodeCard)
        }
        if (related.isNotEmpty()) {
            item { Text("More like this", color = NeliTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            items(related.size) { index -> relatedRow(this, index) }
        }
    }
}
