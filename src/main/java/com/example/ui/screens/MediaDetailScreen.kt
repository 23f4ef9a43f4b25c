/*
 * The detail page of a movie or series: artwork or the inline player, title and facts, play,
 * watchlist, share and download (with a quality choice), genre chips, cast, seasons with their episode
 * tiles, the series download dialog and the related titles ("For you"). The state the episode
 * pieces share (active episode, chosen playback source, episode waiting for a quality) lives here.
 */
package com.example.ui.screens

import android.view.ViewGroup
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.data.HongniuApiService
import com.example.data.MediaContentRepository
import com.example.data.NeliDeepLinkManager
import com.example.data.NeliWatchProgressManager
import com.example.data.local.DownloadedItemEntity
import com.example.model.CastMember
import com.example.model.DownloadQualityOption
import com.example.model.EpisodeItem
import com.example.model.LiveChannel
import com.example.model.MediaContent
import com.example.model.PlaybackSourceOption
import com.example.player.LivePlayerController
import com.example.ui.theme.NeliBackground
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.theme.neliBorder
import com.example.ui.theme.neliGold
import com.example.ui.tv.LocalTvConfiguration

// The three state steps OnSelectEpisodeAction and PendingEpisodeSetter run.
internal fun `MediaDetailScreen$lambda$21`(pendingEpisodeState: MutableState<EpisodeItem?>, ep: EpisodeItem) {
    pendingEpisodeState.value = ep
}

internal fun `MediaDetailScreen$lambda$65`(activeEpisodeIndex: MutableIntState, idx: Int) {
    activeEpisodeIndex.intValue = idx
}

internal fun `MediaDetailScreen$lambda$71`(selectedPlaybackSource: MutableState<PlaybackSourceOption?>): PlaybackSourceOption? =
    selectedPlaybackSource.value

@Composable
fun MediaDetailScreen(
    media: MediaContent,
    episodes: List<EpisodeItem>,
    relatedMedia: List<MediaContent>,
    isInWatchlist: Boolean,
    isDownloaded: Boolean,
    downloadedIds: Set<String>,
    downloads: List<DownloadedItemEntity>,
    downloadProgress: Map<String, Int>,
    downloadBannerMessage: String?,
    controller: LivePlayerController?,
    onChannelLoad: ((LiveChannel) -> LivePlayerController)?,
    onPlayChannel: (LiveChannel) -> Unit,
    onBack: () -> Unit,
    onChannelSelected: (LiveChannel) -> Unit,
    onToggleWatchlist: (MediaContent) -> Unit,
    onRemoveDownload: (MediaContent) -> Unit,
    onPlayEpisode: (EpisodeItem) -> Unit,
    onDownloadMedia: (MediaContent, DownloadQualityOption) -> Unit,
    onDownloadEpisode: (EpisodeItem, DownloadQualityOption) -> Unit,
    onPlayMedia: (MediaContent) -> Unit,
    onGenreClick: (String) -> Unit,
    onOpenLibrary: () -> Unit,
    onDismissDownloadBanner: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val tvConfig = LocalTvConfiguration.current
    val isTvDevice = tvConfig.isTelevision || tvConfig.isHardwareTv
    // A phone with a host that can load the shared player plays inside the page; a TV, and a
    // short drama in its vertical player, open the full-screen player.
    val useInlinePortraitPlayer = !isTvDevice && onChannelLoad != null && !media.isShortDrama

    val sortedEpisodes = remember(episodes) {
        episodes.sortedWith(EpisodeSeasonThenEpisodeComparator(EpisodeSeasonComparator()))
    }
    val seasons = remember(sortedEpisodes) { sortedEpisodes.map { it.seasonNumber }.distinct() }
    val selectedSeasonTab = remember(media.id) { mutableIntStateOf(seasons.firstOrNull() ?: 1) }
    val seasonEpisodes = remember(sortedEpisodes, selectedSeasonTab.intValue) {
        sortedEpisodes.filter { it.seasonNumber == selectedSeasonTab.intValue }
    }
    val activeEpisodeIndex = remember(media.id, selectedSeasonTab.intValue) { mutableIntStateOf(-1) }
    val selectedPlaybackSource = remember(media.id) { mutableStateOf<PlaybackSourceOption?>(null) }
    val pendingEpisodeForQualityDialog = remember { mutableStateOf<EpisodeItem?>(null) }
    var showMediaQualityDialog by remember { mutableStateOf(false) }
    var showSeriesDownloadDialog by remember { mutableStateOf(false) }
    var selectedQuality by remember { mutableStateOf(DownloadQualityOption.HD_720P) }
    // The controller the inline player shows; it starts as the host's shared one.
    var inlineController by remember { mutableStateOf<LivePlayerController?>(null) }
    val activeEpisode = seasonEpisodes.getOrNull(activeEpisodeIndex.intValue)
    // The stars show this title's stored rating; the manager loads the stored list once.
    remember { NeliWatchProgressManager.initialize(context) }
    val ratings by NeliWatchProgressManager.userRatings.collectAsState()
    val savedStars = ratings.firstOrNull { it.mediaId == media.id }?.stars ?: 0

    // The host's loader hands over its shared controller without playing; the page plays the
    // channel on it.
    val loadAndPlay: (LiveChannel) -> LivePlayerController? = { channel ->
        onChannelLoad?.invoke(channel)?.also { it.playChannel(channel) }
    }
    // The host's full player carries on what the shared controller plays, so the channel starts
    // there first.
    val playFullScreen: (LiveChannel) -> Unit = { channel ->
        loadAndPlay(channel)
        onPlayChannel(channel)
    }

    // A tile picked on a phone only moves the active index (OnSelectEpisodeAction); the inline
    // player follows it here.
    LaunchedEffect(activeEpisode?.id) {
        if (useInlinePortraitPlayer && activeEpisode != null) {
            inlineController = loadAndPlay(
                activeEpisode.toPlayableChannel(media.title, selectedPlaybackSource.value)
            )
        }
    }

    // The title as it plays: the chosen source's stream in place of its own and of its audio tracks, as an episode's.
    val playedMedia = selectedPlaybackSource.value?.let { media.copy(streamUrl = it.streamUrl, streamFormat = it.format, audioTracks = emptyList()) } ?: media
    val playNow: () -> Unit = {
        when {
            media.isSeries && seasonEpisodes.isNotEmpty() ->
                OnSelectEpisodeAction(
                    0, isTvDevice, useInlinePortraitPlayer, playFullScreen, seasonEpisodes[0], media,
                    activeEpisodeIndex, selectedPlaybackSource
                ).invoke()
            // A downloaded title goes to the host, which plays the local file.
            isDownloaded || !useInlinePortraitPlayer -> onPlayMedia(playedMedia)
            else -> inlineController = loadAndPlay(playedMedia.toPlayableChannel())
        }
    }

    Box(modifier = modifier.background(NeliBackground)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("media_detail_list"),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(key = "detail_header") {
                DetailHeader(media, inlineController, onBack)
            }
            if (inlineController != null) {
                item(key = "inline_controls") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            activeEpisode?.let { "S${it.seasonNumber} • E${it.episodeNumber}" } ?: media.title,
                            color = NeliTextSecondary,
                            fontSize = 12.sp
                        )
                        // Full screen hands the current title or episode to the host player.
                        IconButton(onClick = {
                            if (activeEpisode != null) onPlayEpisode(activeEpisode)
                            else onChannelSelected(playedMedia.toPlayableChannel())
                        }, content = lambda_1389771051)
                    }
                }
                if (media.isSeries && seasonEpisodes.isNotEmpty()) {
                    item(key = "episode_quick_pills") {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            val pill = EpisodeQuickPillContent(seasonEpisodes, activeEpisode, inlineController!!, media.title, selectedPlaybackSource.value)
                            items(
                                seasonEpisodes.size,
                                key = EpisodeKeyFunction({ (it as EpisodeItem).id }, seasonEpisodes),
                                contentType = EpisodeContentTypeFunction(EpisodeNullKey, seasonEpisodes)
                            ) { pill(this, it) }
                        }
                    }
                }
            }
            item(key = "detail_info") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(media.title, color = NeliTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    val facts = listOf(media.releaseYear, media.rating, media.duration, media.quality)
                        .filter { it.isNotBlank() }
                    if (facts.isNotEmpty()) {
                        Text(facts.joinToString(" • "), color = NeliTextSecondary, fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Button(
                            onClick = playNow,
                            colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                            modifier = Modifier.testTag("detail_play_button")
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null)
                            Text("Play", fontWeight = FontWeight.Bold)
                        }
                        if (media.isSeries) {
                            Button(
                                onClick = { showSeriesDownloadDialog = true },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E1E28)),
                                content = lambda_1894262650
                            )
                        } else if (isDownloaded) {
                            IconButton(onClick = { onRemoveDownload(media) }) {
                                Icon(Icons.Default.Delete, contentDescription = "Remove download", tint = NeliTextSecondary)
                            }
                        } else {
                            Button(
                                onClick = { showMediaQualityDialog = true },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E1E28))
                            ) { Text("Download", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        }
                        IconButton(onClick = { onToggleWatchlist(media) }, modifier = Modifier.testTag("detail_watchlist_button")) {
                            Icon(
                                if (isInWatchlist) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                                contentDescription = if (isInWatchlist) "Remove from My List" else "Add to My List",
                                tint = if (isInWatchlist) NeliMagenta else Color.White
                            )
                        }
                        IconButton(
                            onClick = { NeliDeepLinkManager.shareMediaContent(context, media, activeEpisode?.episodeNumber, activeEpisode?.seasonNumber) },
                            modifier = Modifier.testTag("detail_share_button")
                        ) { Icon(Icons.Default.Share, contentDescription = "Share", tint = Color.White) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Your rating", color = NeliTextSecondary, fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp))
                        (1..5).forEach { stars ->
                            Icon(
                                Icons.Filled.Star,
                                contentDescription = "$stars stars",
                                tint = if (stars <= savedStars) neliGold else neliBorder,
                                modifier = Modifier.padding(2.dp).testTag("detail_rating_star_$stars").clickable {
                                    NeliWatchProgressManager.saveUserRating(context, media.id, media.title, stars)
                                }
                            )
                        }
                    }
                    if (!downloadBannerMessage.isNullOrBlank()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(NeliMagenta.copy(alpha = 0.14f)).padding(horizontal = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(downloadBannerMessage, color = NeliTextPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            TextButton(onClick = onOpenLibrary) { Text("Downloads", color = NeliMagenta) }
                            IconButton(onClick = onDismissDownloadBanner, content = lambda_1511353330)
                        }
                    }
                    if (media.synopsis.isNotBlank()) {
                        Text(media.synopsis, color = NeliTextSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }
            // The title's sources, the provider's preferred first; the one picked plays on Play and in the episodes.
            if (media.playbackSources.size > 1) {
                item(key = "detail_sources") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(media.playbackSources.sortedWith(HongniuApiService.preferredSourceOrder)) { source ->
                            FilterChip(
                                selected = source == selectedPlaybackSource.value,
                                onClick = { selectedPlaybackSource.value = source },
                                label = { Text(source.label, fontSize = 12.sp) },
                                modifier = Modifier.testTag("detail_source_${source.sourceName}")
                            )
                        }
                    }
                }
            }
            val genres = (listOf(media.genre) + media.subGenres).filter { it.isNotBlank() }.distinct()
            if (genres.isNotEmpty()) {
                item(key = "detail_genres") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val chip = MovieBoxGenreItemContent(genres, onGenreClick)
                        items(genres.size) { chip(this, it) }
                    }
                }
            }
            if (media.cast.isNotEmpty()) {
                item(key = "detail_cast") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        val castItem = MovieBoxCastItemContent(media.cast, context)
                        items(
                            media.cast.size,
                            key = MovieBoxCastKey({ "${it.id}_${it.name}" }, media.cast),
                            contentType = MovieBoxCastContentType(MovieBoxCastNoKey, media.cast)
                        ) { castItem(this, it) }
                    }
                }
            }
            if (seasons.isNotEmpty()) {
                item(key = "detail_seasons") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val tab = SeasonTabItemContent(seasons, sortedEpisodes, selectedSeasonTab)
                        items(
                            seasons.size,
                            key = SeasonKeyFunction({ it as Int }, seasons),
                            contentType = SeasonContentTypeFunction(SeasonNullKey, seasons)
                        ) { tab(this, it) }
                    }
                }
                item(key = "detail_episodes") {
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val tile = MediaDetailEpisodeItem(
                            seasonEpisodes, downloadedIds, downloadProgress, activeEpisodeIndex, isTvDevice,
                            useInlinePortraitPlayer, playFullScreen, media, selectedPlaybackSource,
                            pendingEpisodeForQualityDialog
                        )
                        items(
                            seasonEpisodes.size,
                            key = SeriesEpisodeKey({ it.id }, seasonEpisodes),
                            contentType = SeriesEpisodeContentType(SeriesEpisodeNoKey, seasonEpisodes)
                        ) { tile(this, it) }
                    }
                }
            }
            // The ad slots sit between the episodes and the related titles; TV gets none.
            if (!isTvDevice) {
                item(key = "detail_mid_banner", content = lambda_2072115880)
                item(key = "detail_mid_native", content = lambda_373284671)
            }
            if (relatedMedia.isNotEmpty()) {
                item(key = "detail_for_you", content = lambda_1342302775)
                val gridColumns = if (isTvDevice) 5 else 3
                val rows = relatedMedia.chunked(gridColumns)
                val recommended = RecommendedItemContent(rows, gridColumns, onPlayMedia, context)
                items(
                    rows.size,
                    key = RecommendedItemKey({ i, _ -> "related_$i" }, rows),
                    contentType = RecommendedItemContentType(rows)
                ) { recommended(this, it) }
            }
        }
    }

    if (showMediaQualityDialog) {
        DownloadQualityDialog(
            media.title, false, selectedQuality, { selectedQuality = it },
            { quality ->
                showMediaQualityDialog = false
                onDownloadMedia(media, quality)
            },
            { showMediaQualityDialog = false }
        )
    }
    pendingEpisodeForQualityDialog.value?.let { episode ->
        DownloadQualityDialog(
            "${media.title} • S${episode.seasonNumber}E${episode.episodeNumber}", true, selectedQuality,
            { selectedQuality = it },
            { quality ->
                pendingEpisodeForQualityDialog.value = null
                onDownloadEpisode(episode, quality)
            },
            { pendingEpisodeForQualityDialog.value = null }
        )
    }
    if (showSeriesDownloadDialog) {
        SeriesDownloadSelectionDialog(
            sortedEpisodes, seasons, downloadedIds,
            onConfirm = { chosen, quality ->
                showSeriesDownloadDialog = false
                chosen.forEach { onDownloadEpisode(it, quality) }
            },
            onDismiss = { showSeriesDownloadDialog = false }
        )
    }
}

/** The backdrop with the back button, or the shared player once the page plays inline. */
@Composable
private fun DetailHeader(media: MediaContent, inlineController: LivePlayerController?, onBack: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
        val player = inlineController?.player
        if (player != null) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                },
                update = { it.player = player },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            AsyncImage(
                model = MediaContentRepository.resolveGuaranteedMediaImageUrl(media.backdropUrl, media.posterUrl, media.streamUrl),
                contentDescription = media.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
        IconButton(onClick = onBack, modifier = Modifier.padding(6.dp).testTag("detail_back_button"), content = lambda_216943063)
    }
}

/** One cast credit: the portrait in a circle and the name under it. */
@Composable
internal fun CinemaCastAvatarItem(member: CastMember, context: android.content.Context) {
    Column(modifier = Modifier.padding(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            model = coil.request.ImageRequest.Builder(context).data(member.imageUrl).crossfade(true).build(),
            contentDescription = member.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.padding(bottom = 4.dp).clip(androidx.compose.foundation.shape.CircleShape)
                .background(Color(0xFF1E1E28)).heightIn(max = 56.dp).aspectRatio(1f)
        )
        Text(member.name, color = NeliTextPrimary, fontSize = 11.sp, maxLines = 1)
        if (member.role.isNotBlank()) Text(member.role, color = NeliTextSecondary, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Picks episodes of one season (all not yet downloaded are ticked at first) and a quality, then
 * hands the ticked episodes to the caller.
 */
@Composable
private fun SeriesDownloadSelectionDialog(
    episodes: List<EpisodeItem>,
    seasons: List<Int>,
    downloadedIds: Set<String>,
    onConfirm: (List<EpisodeItem>, DownloadQualityOption) -> Unit,
    onDismiss: () -> Unit,
) {
    val dialogSeason = remember { mutableIntStateOf(seasons.firstOrNull() ?: 1) }
    val seasonEpisodes = episodes.filter { it.seasonNumber == dialogSeason.intValue }
    val selectedEpIds = remember(dialogSeason.intValue) {
        mutableStateOf(seasonEpisodes.filterNot { downloadedIds.contains(it.id) }.map { it.id }.toSet())
    }
    var quality by remember { mutableStateOf(DownloadQualityOption.HD_720P) }
    val qualities = DownloadQualityOption.entries
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF15151C),
        title = { Text("Download episodes", color = NeliTextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val chip = SeasonItemContent(seasons, dialogSeason)
                    items(seasons.size) { chip(this, it) }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val item = DownloadQualityItem(qualities, quality) { quality = it }
                    items(qualities.size) { item(this, it) }
                }
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val row = EpisodeItemRow(seasonEpisodes, downloadedIds, selectedEpIds)
                    items(
                        seasonEpisodes.size,
                        key = EpisodeKey({ it.id }, seasonEpisodes),
                        contentType = EpisodeContentType(EpisodeNoContentType, seasonEpisodes)
                    ) { row(this, it) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(seasonEpisodes.filter { selectedEpIds.value.contains(it.id) }, quality) },
                enabled = selectedEpIds.value.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                content = lambda_1894262650
            )
        },
        dismissButton = { IconButton(onClick = onDismiss, content = lambda_1232960291) }
    )
}
