/*
 * The vertical swipe player of a short drama: one page per episode, season by season, with a page
 * between seasons that starts the next one and a last page when the series is over. The episode on
 * the settled page plays in the shared controller, drawn in the app's texture player view; a tap
 * pauses or resumes, and the remote's up and down keys page. A picker lets the user choose episodes
 * to download. The stage is full screen on phones and a centred 9:16 column on tablets and TVs;
 * phones are held in portrait while it is shown.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.example.R
import com.example.model.EpisodeItem
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.ui.theme.NeliMagenta
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pages in order: each season's episodes, a transition before the next season, the end page. */
internal fun buildVerticalDramaSlots(seriesTitle: String, episodes: List<EpisodeItem>): List<VerticalDramaSlot> {
    val seasons = episodes.groupBy { it.seasonNumber }.toSortedMap()
    val slots = mutableListOf<VerticalDramaSlot>()
    val seasonList = seasons.entries.toList()
    seasonList.forEachIndexed { i, (season, eps) ->
        eps.forEachIndexed { index, ep -> slots += VerticalDramaSlot.EpisodeSlot(ep, index, eps.size) }
        val next = seasonList.getOrNull(i + 1)
        if (next != null) {
            slots += VerticalDramaSlot.NextSeasonTransitionSlot(season, next.key, seriesTitle, next.value.first())
        } else {
            slots += VerticalDramaSlot.SeriesEndedSlot(seriesTitle, season)
        }
    }
    return slots
}

@Composable
internal fun VerticalDramaPlayerScreen(
    media: MediaContent,
    episodes: List<EpisodeItem>,
    playerController: LivePlayerController,
    downloadedIds: Set<String>,
    isTvDevice: Boolean,
    onClose: () -> Unit,
    onDownloadSeason: (MediaContent, List<EpisodeItem>) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val configuration = LocalConfiguration.current
    val slots = remember(media.id, episodes) { buildVerticalDramaSlots(media.title, episodes) }
    val startPage = remember(slots) {
        slots.indexOfFirst { it is VerticalDramaSlot.EpisodeSlot && it.episode.id == playerController.currentChannel.value.id }.coerceAtLeast(0)
    }
    val pagerState = rememberPagerState(initialPage = startPage) { slots.size }
    val scope = rememberCoroutineScope()
    val showPlayPausePulse = remember { mutableStateOf(false) }
    val showDownloadPicker = remember { mutableStateOf(false) }
    val layoutMode = when {
        isTvDevice -> VerticalPlayerLayoutMode.TV_THEATER
        configuration.smallestScreenWidthDp < 600 -> VerticalPlayerLayoutMode.MOBILE_FULLSCREEN
        configuration.screenWidthDp > configuration.screenHeightDp -> VerticalPlayerLayoutMode.TABLET_LANDSCAPE_THEATER
        else -> VerticalPlayerLayoutMode.TABLET_PORTRAIT_STAGE
    }

    // Phones watch short dramas upright; leaving the mode gives the browse orientation back.
    DisposableEffect(activity) {
        if (layoutMode == VerticalPlayerLayoutMode.MOBILE_FULLSCREEN) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        ActivityOrientationDisposableEffect(activity, context, isTvDevice)
    }

    val activeSlot = slots.getOrNull(pagerState.settledPage)
    val startNextSeason: (VerticalDramaSlot.NextSeasonTransitionSlot) -> Unit = { slot ->
        val target = slots.indexOfFirst { it is VerticalDramaSlot.EpisodeSlot && it.episode.id == slot.firstNextEpisode.id }
        if (target >= 0) scope.launch { pagerState.animateScrollToPage(target) }
    }
    // The episode on the settled page plays; paging back to the playing one leaves it running.
    LaunchedEffect(activeSlot) {
        val slot = activeSlot as? VerticalDramaSlot.EpisodeSlot ?: return@LaunchedEffect
        if (playerController.currentChannel.value.id != slot.episode.id || playerController.player == null) {
            EpisodeChannelSwitchAction(playerController, slot.episode, media.title).invoke()
        }
    }
    LaunchedEffect(showPlayPausePulse.value) {
        if (showPlayPausePulse.value) {
            delay(600L)
            showPlayPausePulse.value = false
        }
    }
    val keyHandler = VerticalDramaKeyHandler(slots, pagerState, startNextSeason, scope, activeSlot, playerController, showPlayPausePulse)
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(keyHandler)
            .testTag("vertical_drama_player"),
        contentAlignment = Alignment.Center
    ) {
        val stage = if (layoutMode == VerticalPlayerLayoutMode.MOBILE_FULLSCREEN) Modifier.fillMaxSize() else Modifier.fillMaxHeight().aspectRatio(9f / 16f)
        VerticalPager(state = pagerState, modifier = stage) { page ->
            when (val slot = slots[page]) {
                is VerticalDramaSlot.EpisodeSlot -> Box(
                    Modifier
                        .fillMaxSize()
                        .clickable {
                            playerController.togglePlayPause()
                            showPlayPausePulse.value = true
                        }
                ) {
                    if (page == pagerState.settledPage) {
                        AndroidView(
                            factory = { ctx -> LayoutInflater.from(ctx).inflate(R.layout.neli_texture_player_view, null) as PlayerView },
                            update = { view -> view.player = playerController.player },
                            onRelease = { view -> view.player = null },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    Text(
                        "EP ${slot.episode.episodeNumber} • ${slot.indexInSeason + 1}/${slot.totalInSeason}",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)
                    )
                }
                is VerticalDramaSlot.NextSeasonTransitionSlot -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Season ${slot.finishedSeason} finished", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Button(
                        onClick = { startNextSeason(slot) },
                        colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                        modifier = Modifier.testTag("vertical_drama_next_season")
                    ) { Text("Start season ${slot.nextSeason}", color = Color.White) }
                    IconButton(onClick = { scope.launch { animateToPreviousPage(pagerState) } }, content = backIconSecond)
                }
                is VerticalDramaSlot.SeriesEndedSlot -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("${slot.seriesTitle} ended with season ${slot.finalSeason}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Button(onClick = { scope.launch { animateToFirstPage(pagerState) } }, content = replayButtonContent)
                    TextButton(onClick = onClose, content = backButtonContent)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopStart).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose, modifier = Modifier.testTag("vertical_drama_back"), content = backIconTopBar)
            Text(media.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { showDownloadPicker.value = true }, modifier = Modifier.testTag("vertical_drama_download")) {
                Icon(Icons.Default.Download, "Download episodes", tint = Color.White)
            }
        }

        if (showDownloadPicker.value) {
            ShortDramaDownloadPicker(media, episodes, downloadedIds, onDownloadSeason) { showDownloadPicker.value = false }
        }
    }
}

// Episodes to download, chosen in a grid; Done queues the chosen ones as one season download.
@Composable
private fun ShortDramaDownloadPicker(
    media: MediaContent,
    episodes: List<EpisodeItem>,
    downloadedIds: Set<String>,
    onDownloadSeason: (MediaContent, List<EpisodeItem>) -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val hasMultipleSeasons = episodes.map { it.seasonNumber }.distinct().size > 1
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .padding(16.dp)
            .testTag("short_drama_download_picker"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Choose episodes", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, content = closeDownloadPopupIcon)
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(
                count = episodes.size,
                key = ShortDramaItemsKey({ (it as EpisodeItem).id }, episodes),
                span = ShortDramaItemsSpan({ GridItemSpan(1) }, episodes),
                contentType = ShortDramaItemsContentType(ShortDramaItemsDefaultContentType, episodes)
            ) { index ->
                ShortDramaEpisodeSelectCell(index, episodes, downloadedIds, hasMultipleSeasons, selectedIds)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.12f)),
                content = closeButtonContent
            )
            Button(
                onClick = {
                    onDownloadSeason(media, episodes.filter { it.id in selectedIds.value })
                    onDismiss()
                },
                enabled = selectedIds.value.isNotEmpty(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                modifier = Modifier.testTag("short_drama_download_done"),
                content = doneButtonContent
            )
        }
    }
}
