/*
 * The library tab: section chips (LibraryTabItemContent) over downloads with progress and their
 * actions, watch history, My List and "More" (ratings and titles to open). The offline banner and
 * the download banner sit on top. All data comes from the caller except the watch history and the
 * ratings, which NeliWatchProgressManager keeps.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ContinueWatchingEntry
import com.example.data.NeliWatchProgressManager
import com.example.data.UserMediaRating
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.WatchlistItemEntity
import com.example.model.MediaContent
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.rememberNeliScreenProfile
import com.example.ui.theme.neliSurfaceVariant
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun NeliplayLibraryScreen(
    section: LibrarySectionTab,
    onSectionChange: (LibrarySectionTab) -> Unit,
    downloads: List<DownloadedItemEntity>,
    downloadProgress: Map<String, Int>,
    downloadedIds: Set<String>,
    downloadingIds: Set<String>,
    watchlistItems: List<WatchlistItemEntity>,
    movies: List<MediaContent>,
    isOfflineMode: Boolean,
    isTvDevice: Boolean,
    bannerMessage: String,
    onDismissBanner: () -> Unit,
    onRequestDownload: (MediaContent) -> Unit,
    onPauseDownload: (String) -> Unit,
    onRetryDownload: (DownloadedItemEntity) -> Unit,
    onCancelDownload: (String) -> Unit,
    onPlayDownloaded: (DownloadedItemEntity) -> Unit,
    onPlayMediaOffline: (MediaContent) -> Unit,
    onDeleteDownload: (String) -> Unit,
    onResumeContinueWatching: (ContinueWatchingEntry) -> Unit,
    onOpenWatchlistItem: (WatchlistItemEntity) -> Unit,
    onRemoveWatchlistItem: (WatchlistItemEntity) -> Unit,
    onOpenMedia: (MediaContent) -> Unit,
    onOpenDiscovery: () -> Unit,
    onPickLocalVideos: () -> Unit,
    listState: LazyListState,
) {
    val context = LocalContext.current
    val screenProfile = rememberNeliScreenProfile()
    val watched by NeliWatchProgressManager.continueWatching.collectAsState()
    val ratings = NeliWatchProgressManager.userRatings.collectAsState()
    // The chips count ratings by title, as a map keyed on the rated media id.
    val ratingsById = remember { derivedStateOf { ratings.value.associateBy { it.mediaId } } }
    // The download a row's options action picked; the options sheet below saves it to the phone.
    val selectedOptionsDownloadItem = remember { mutableStateOf<DownloadedItemEntity?>(null) }
    val isSavingToPhone = remember { mutableStateOf(false) }
    val saveToPhonePercent = remember { mutableStateOf<Int?>(null) }
    val saveToPhoneCopiedBytes = remember { mutableStateOf(0L) }
    val saveToPhoneTotalBytes = remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    // Series episodes group into one folder per series; the other downloads keep a row each.
    val openedSeriesFolderKey = remember { mutableStateOf<String?>(null) }
    val seriesExportProgressText = remember { mutableStateOf<String?>(null) }
    val seriesExportProgressFraction = remember { mutableStateOf(0f) }
    val isExportingSeries = remember { mutableStateOf(false) }
    val seriesFolders = remember(downloads, movies) { groupSeriesFolders(downloads, movies) }
    val plainDownloads = remember(downloads, seriesFolders) {
        val inFolders = seriesFolders.flatMap { folder -> folder.episodes.map { it.item.id } }.toSet()
        downloads.filterNot { it.id in inFolders }
    }
    val openedSeriesFolder = seriesFolders.firstOrNull { it.folderKey == openedSeriesFolderKey.value }
    selectedOptionsDownloadItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!isSavingToPhone.value) selectedOptionsDownloadItem.value = null },
            title = { Text(item.title) },
            text = { if (isSavingToPhone.value) Text("Inahifadhi ${saveToPhonePercent.value ?: 0}%") },
            confirmButton = {
                TextButton(
                    enabled = !isSavingToPhone.value,
                    onClick = {
                        isSavingToPhone.value = true
                        scope.launch {
                            SaveToPhoneTask(
                                context, item, saveToPhonePercent, saveToPhoneCopiedBytes, saveToPhoneTotalBytes,
                                isSavingToPhone, selectedOptionsDownloadItem
                            ).run()
                        }
                    },
                    modifier = Modifier.testTag("download_save_to_phone")
                ) { Text("Hifadhi kwenye simu", color = neliMagenta) }
            },
            dismissButton = {
                TextButton(onClick = { selectedOptionsDownloadItem.value = null }) { Text("Funga", color = neliTextSecondary) }
            }
        )
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().testTag("library_screen"),
        contentPadding = PaddingValues(horizontal = if (isTvDevice) 32.dp else 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { Text("My Library", color = neliTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black) }
        if (isOfflineMode) {
            item { LibraryBanner("Uko offline: unaweza kutazama ulivyopakua tu.", null) }
        }
        if (bannerMessage.isNotBlank()) {
            item { LibraryBanner(bannerMessage, onDismissBanner) }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val tabs = LibrarySectionTab.entries
                items(tabs.size, NeliplayLibraryItemKey({ it.name }, tabs), NeliplayLibraryItemContentType(NeliplayLibraryNullKey, tabs)) { index ->
                    LibraryTabItemContent(tabs[index], section, downloads, watched, watchlistItems, ratingsById, onSectionChange)
                }
            }
        }
        when (section) {
            LibrarySectionTab.DOWNLOADS -> if (openedSeriesFolder != null) {
                val episodes = openedSeriesFolder.episodes
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LibraryAction("Rudi", "series_folder_back") { openedSeriesFolderKey.value = null }
                        Text(openedSeriesFolder.seriesTitle, color = neliTextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        LibraryAction("Hifadhi msimu kwenye simu", "series_export_${openedSeriesFolder.folderKey}") {
                            if (!isExportingSeries.value) {
                                isExportingSeries.value = true
                                scope.launch {
                                    SeriesExportTask(
                                        context, openedSeriesFolder, episodes.filter { it.item.downloadStatus == "COMPLETED" },
                                        seriesExportProgressText, seriesExportProgressFraction, isExportingSeries
                                    ).run()
                                }
                            }
                        }
                    }
                }
                if (isExportingSeries.value) {
                    item {
                        Text(seriesExportProgressText.value.orEmpty(), color = neliTextSecondary, fontSize = 12.sp)
                        LinearProgressIndicator(progress = { seriesExportProgressFraction.value }, modifier = Modifier.fillMaxWidth())
                    }
                }
                items(episodes.size, DownloadTabKey({ (it as ParsedSeriesEpisodeDownload).item.id }, episodes), DownloadTabContentType(DownloadTabDefaultContentType, episodes)) { index ->
                    val episode = episodes[index]
                    DownloadItemRowCard(
                        episode.item, "${episode.episodeCode} · ${episode.episodeTitle}", null, downloadProgress, downloadingIds,
                        onPlayDownloaded, onPauseDownload, onRetryDownload, onCancelDownload, onDeleteDownload,
                        remember { OptionsDownloadItemSetter(selectedOptionsDownloadItem) }
                    )
                }
            } else {
                item {
                    TextButton(onClick = onPickLocalVideos, modifier = Modifier.testTag("library_pick_local_videos")) {
                        Text("+ Video za simu", color = neliMagenta)
                    }
                }
                if (downloads.isEmpty()) item { LibraryEmpty("Hakuna ulichopakua bado.", onOpenDiscovery) }
                val folderProgress = downloadProgress.mapValues { it.value / 100f }
                @Suppress("UNCHECKED_CAST")
                items(seriesFolders.size, ItemKeyAt({ (it as DownloadedSeriesFolder).folderKey }, seriesFolders) as (Int) -> Any, ItemContentTypeAt(DownloadTabDefaultKey, seriesFolders)) { index ->
                    SeriesFolderItemContent(seriesFolders, screenProfile, openedSeriesFolderKey, folderProgress, downloadingIds, context)(this, index)
                }
                items(plainDownloads.size, DownloadTabItemKey({ it.id }, plainDownloads), DownloadTabItemsContentType(DownloadTabItemNullKey, plainDownloads)) { index ->
                    DownloadTabItemContent(
                        plainDownloads, downloadProgress, downloadingIds, onPlayDownloaded, onPauseDownload, onRetryDownload,
                        onCancelDownload, onDeleteDownload, selectedOptionsDownloadItem
                    )(this, index)
                }
            }
            LibrarySectionTab.WATCHED -> {
                if (watched.isEmpty()) item { LibraryEmpty("Bado hujatazama chochote.", onOpenDiscovery) }
                // Titles watched get the history card; live channels watched get the live-TV card.
                val watchedTitles = watched.filterNot { it.isLiveBroadcast }
                val watchedLive = watched.filter { it.isLiveBroadcast }
                items(watchedTitles.size, LibraryWatchedSectionItemsKey({ it.id }, watchedTitles), LibraryWatchedSectionItemsContentType(LibraryWatchedSectionItemsNullContentType, watchedTitles)) { index ->
                    LibraryWatchedSectionItem(watchedTitles, onResumeContinueWatching, { NeliWatchProgressManager.removeContinueWatching(context, it) })(this, index)
                }
                items(watchedLive.size, LibraryWatchedSectionSecondItemsKey({ it.id }, watchedLive), LibraryWatchedSectionSecondItemsContentType(LibraryWatchedSectionItemsNullKey, watchedLive)) { index ->
                    LibraryWatchedSectionItemContent(watchedLive, onResumeContinueWatching, { NeliWatchProgressManager.removeContinueWatching(context, it.id) })(this, index)
                }
            }
            LibrarySectionTab.MY_LIST -> {
                if (watchlistItems.isEmpty()) item { LibraryEmpty("My List yako iko tupu.", onOpenDiscovery) }
                items(watchlistItems.size, LibraryMyListSectionItemsKey({ it.id }, watchlistItems), LibraryMyListSectionItemsContentType(LibraryMyListSectionItemsNullKey, watchlistItems)) { index ->
                    val entry = watchlistItems[index]
                    LibraryRow(entry.title, entry.genre.ifBlank { entry.type }, "my_list_${entry.id}") {
                        Row {
                            LibraryAction("Fungua", "open_my_list_${entry.id}", LibraryMyListOpenItem(onOpenWatchlistItem, entry))
                            LibraryAction("Ondoa", "remove_my_list_${entry.id}", LibraryMyListRemoveItem(onRemoveWatchlistItem, entry))
                        }
                    }
                }
            }
            LibrarySectionTab.MORE -> {
                items(ratings.value.size, LibraryMoreItemsKey({ "rating_${(it as UserMediaRating).mediaId}" }, ratings.value), LibraryMoreItemsContentType(LibraryMoreItemsDefaultType, ratings.value)) { index ->
                    LibraryMoreItemContent(ratings.value, movies, onOpenMedia)(this, index)
                }
                // Posters of the catalogue to open, then its titles: downloaded ones play offline,
                // the others download.
                val catalogue = movies.take(30)
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(catalogue.size, LibraryMoreSectionItemsKey({ "poster_${it.id}" }, catalogue), LibraryMoreSectionItemsContentType(LibraryMoreNestedItemsDefault, catalogue)) { index ->
                            LibraryMoreSectionItem(catalogue, onOpenMedia)(this, index)
                        }
                    }
                }
                val quickRow = QuickDownloadRowItem(
                    catalogue, downloadedIds, downloadingIds, downloadProgress, downloads, onPlayDownloaded,
                    onPlayMediaOffline, onRequestDownload, screenProfile
                )
                items(catalogue.size, QuickDownloadRowKey({ "more_${it.id}" }, catalogue), QuickDownloadRowContentType(DefaultItemKey, catalogue)) { index ->
                    quickRow(this, index)
                }
            }
        }
    }
}

// An episode download's title is "<series> • S<season>E<episode>", or "S<season>E<episode> • <episode
// title>" when the series title was not known (EpisodeItem.toPlayableChannel).
private val episodeDownloadTitle = Regex("""^(.*?)\s*•?\s*S(\d+)E(\d+)\s*•?\s*(.*)$""")

/** Each downloaded series' episodes in season and episode order, one folder per series. */
private fun groupSeriesFolders(downloads: List<DownloadedItemEntity>, movies: List<MediaContent>): List<DownloadedSeriesFolder> =
    downloads.filter { it.type == "series" }.mapNotNull { item ->
        val (series, season, episode, episodeTitle) = episodeDownloadTitle.find(item.title)?.destructured ?: return@mapNotNull null
        val seasonNumber = season.toInt()
        val episodeNumber = episode.toInt()
        val code = String.format(Locale.US, "S%02dE%02d", seasonNumber, episodeNumber)
        val seriesTitle = series.ifBlank { movies.firstOrNull { it.id == item.mediaId }?.title.orEmpty() }.ifBlank { item.mediaId }
        ParsedSeriesEpisodeDownload(item, seriesTitle, seasonNumber, episodeNumber, code, episodeTitle.ifBlank { code })
    }.groupBy { it.item.mediaId.ifBlank { it.seriesTitle } }.map { (key, episodes) ->
        val first = episodes.first()
        DownloadedSeriesFolder(
            key, first.seriesTitle, first.item.posterUrl, movies.firstOrNull { it.id == key }?.backdropUrl.orEmpty(),
            first.item.streamUrl, episodes.sortedWith(compareBy({ it.seasonNumber }, { it.episodeNumber }))
        )
    }

/** One download with its progress and the actions its state allows. */
@Composable
internal fun DownloadItemRowCard(
    item: DownloadedItemEntity,
    cleanTitle: String,
    albumArtUrl: String?,
    downloadProgress: Map<String, Int>,
    downloadingIds: Set<String>,
    onPlayDownloaded: (DownloadedItemEntity) -> Unit,
    onPauseDownload: (String) -> Unit,
    onRetryDownload: (DownloadedItemEntity) -> Unit,
    onCancelDownload: (String) -> Unit,
    onDeleteDownload: (String) -> Unit,
    onShowOptions: (DownloadedItemEntity) -> Unit,
) {
    val progress = downloadProgress[item.id] ?: item.progressPercent
    val isActive = item.id in downloadingIds
    LibraryRow(cleanTitle, listOf(item.type, item.quality, item.downloadStatus, "$progress%").filter { it.isNotBlank() }.joinToString(" · "), "download_${item.id}") {
        if (isActive) {
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
        }
        Row {
            when {
                item.downloadStatus == "COMPLETED" ->
                    LibraryAction("Tazama", "play_${item.id}") { onPlayDownloaded(item) }
                isActive -> {
                    LibraryAction("Simamisha", "pause_${item.id}") { onPauseDownload(item.id) }
                    LibraryAction("Ghairi", "cancel_${item.id}") { onCancelDownload(item.id) }
                }
                else -> LibraryAction("Jaribu tena", "retry_${item.id}") { onRetryDownload(item) }
            }
            if (item.downloadStatus == "COMPLETED") LibraryAction("Zaidi", "options_${item.id}") { onShowOptions(item) }
            LibraryAction("Futa", "delete_${item.id}") { onDeleteDownload(item.id) }
        }
    }
}

/** One watch-history entry with its resume and remove actions. */
@Composable
internal fun WatchedMovieHistoryCard(entry: ContinueWatchingEntry, onClick: () -> Unit, onRemove: () -> Unit) {
    LibraryRow(entry.title, "${entry.subtitle} · ${entry.progressPercent}%", "watched_${entry.id}") {
        Row {
            LibraryAction("Endelea", "resume_${entry.id}", onClick)
            LibraryAction("Ondoa", "remove_watched_${entry.id}", onRemove)
        }
    }
}

@Composable
private fun LibraryBanner(message: String, onDismiss: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(neliMagenta.copy(alpha = 0.16f)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(message, color = neliTextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        if (onDismiss != null) LibraryAction("Sawa", "library_banner_dismiss", onDismiss)
    }
}

@Composable
private fun LibraryEmpty(message: String, onOpenDiscovery: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(24.dp)) {
        Text(message, color = neliTextSecondary, fontSize = 14.sp)
        LibraryAction("Gundua filamu", "library_open_discovery", onOpenDiscovery)
    }
}

@Composable
private fun LibraryRow(title: String, subtitle: String, tag: String, actions: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(neliSurfaceVariant).padding(12.dp).testTag(tag),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(title, color = neliTextPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 2)
        Text(subtitle, color = neliTextSecondary, fontSize = 12.sp, maxLines = 1)
        actions()
    }
}

@Composable
private fun LibraryAction(label: String, tag: String, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(50)).background(neliMagenta.copy(alpha = 0.35f))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp).testTag(tag)
    )
}
