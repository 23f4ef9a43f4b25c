/*
 * Builds the lazy-list item lambda that draws one downloaded series folder as a tappable card,
 * looking up the folder by the index the list passes in. On each composition it counts finished
 * and in-progress episodes from the folder's episodes, the live progress map and the set of
 * downloading ids. Those two counts choose the border colour, the status text and the status
 * colour. Tapping the card only writes the folder's key into the shared openedSeriesFolderKey
 * state. The poster request is remembered per folder key and URL, so recomposing with unchanged
 * data reuses it.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.data.MediaContentRepository
import com.example.ui.theme.NeliScreenProfile
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliSurface
import com.example.ui.theme.neliSurfaceVariant
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import com.example.ui.tv.tvCardGrow

// Item content for a downloaded series folder card in the download list.
internal fun SeriesFolderItemContent(
    items: List<DownloadedSeriesFolder>,
    screenProfile: NeliScreenProfile,
    openedSeriesFolderKey: MutableState<String?>,
    downloadProgress: Map<String, Float>,
    downloadingIds: Set<String>,
    context: Context
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val folder        = items[i]
        val folderProfile = screenProfile

        // ── Derived state ─────────────────────────────────────────────────────
        val doneCount       = folder.episodes.count { it.item.downloadStatus == "COMPLETED" && it.item.localFilePath.isNotBlank() }
        val activeCount     = folder.episodes.count { dl ->
            val done = dl.item.downloadStatus == "COMPLETED" && dl.item.localFilePath.isNotBlank()
            // An episode is active only when it is not done and at least one of three signals is
            // present: an entry in the progress map, a DOWNLOADING status, or its id in
            // downloadingIds. An episode marked COMPLETED but with a blank localFilePath is not
            // done, so it still counts as active if any signal is present.
            !done && (downloadProgress[dl.item.id] != null || dl.item.downloadStatus == "DOWNLOADING" || downloadingIds.contains(dl.item.id))
        }
        val episodeRangeLabel = run {
            // First and last are taken in list order, because nothing here sorts the episodes; an
            // empty folder yields blank codes for both.
            val first = folder.episodes.firstOrNull()?.episodeCode ?: ""
            val last  = folder.episodes.lastOrNull()?.episodeCode  ?: ""
            // Codes S01E01 and S01E08 give "S01E01 – S01E08". A single episode, or equal first and
            // last codes, gives just the first code. An empty folder gives a blank label, which
            // the check below then hides.
            if (folder.episodes.size > 1 && first != last) "$first – $last" else first
        }
        val folderThumbUrl = MediaContentRepository.resolveGuaranteedMediaImageUrl(
            folder.posterUrl, folder.backdropUrl, folder.streamUrl
        )
        // Stable ImageRequest, keyed on folder and URL
        val folderImgReq = remember(folder.folderKey, folderThumbUrl) {
            // A new request is built only when the folder key or the resolved URL changes. The
            // 200×300 decode size matches the 2:3 thumbnail box, and crossfade is off.
            ImageRequest.Builder(context)
                .data(folderThumbUrl)
                .size(200, 300)
                .crossfade(false)
                .build()
        }
        val thumbW = if (folderProfile.isSmallPhone) 58.dp else 66.dp

        // ── Card — magenta/cyan border, TV-ready ─────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tvCardGrow(
                    shape = RoundedCornerShape(16.dp),
                    onClick = OpenSeriesFolderAction(folder, openedSeriesFolderKey)
                )
                .clip(RoundedCornerShape(16.dp))
                .background(neliSurface)
                .border(
                    1.dp,
                    if (activeCount > 0) neliGenreCyan.copy(alpha = 0.65f)
                    else                 neliMagenta.copy(alpha = 0.55f),
                    RoundedCornerShape(16.dp)
                )
                .clickable(
                    // This matches the tvCardGrow onClick assignment, so both click paths open the
                    // same folder key.
                    onClick = OpenSeriesFolderRowAction(folder, openedSeriesFolderKey)
                )
                .padding(horizontal = 10.dp, vertical = 10.dp)
                .testTag("download_series_folder_${folder.folderKey}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── Poster thumbnail ──────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .width(thumbW).aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(neliSurfaceVariant),
                contentAlignment = Alignment.TopStart
            ) {
                // The image crop-fills the 2:3 box, and the box's surface-variant background shows
                // while it loads or if it fails.
                AsyncImage(
                    model              = folderImgReq,   // stable
                    contentDescription = "${folder.seriesTitle} folder",
                    modifier           = Modifier.fillMaxSize(),
                    contentScale       = ContentScale.Crop
                )
                // Folder micro-badge — bottom-right corner of poster
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(0xE60B0C12))
                        .border(1.dp, neliMagenta, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge is declared after the image in the same Box, so it draws on top of
                    // the poster's bottom-right corner.
                    Icon(
                        imageVector        = Icons.Default.Folder,
                        contentDescription = "Series Folder",
                        modifier           = Modifier.size(14.dp),
                        tint               = neliMagenta
                    )
                }
            }

            // ── Text info ─────────────────────────────────────────────────────
            Column(
                modifier              = Modifier.weight(1f),
                verticalArrangement   = Arrangement.spacedBy(4.dp),
                horizontalAlignment   = Alignment.Start
            ) {
                // Badge row: "SERIES FOLDER" + episode range
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // A pill-shaped chip with a translucent magenta fill behind the fixed label.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(neliMagenta.copy(alpha = 0.20f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text("SERIES FOLDER", color = Color(0xFFFF79C6), fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
                    }
                    // The label is skipped when the range is blank, so an empty folder shows only
                    // the chip.
                    if (episodeRangeLabel.isNotBlank()) {
                        // Kept to one line so a long range cannot push the title down.
                        Text(episodeRangeLabel, color = neliGenreCyan, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }

                // Series title
                Text(
                    text       = folder.seriesTitle,
                    color      = neliTextPrimary,
                    fontSize   = if (folderProfile.isSmallPhone) 14.sp else 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    overflow   = TextOverflow.Ellipsis,
                    maxLines   = 2
                )

                // Status line — cyan while downloading, green otherwise
                val statusSuffix = when {
                    // Branch order gives active downloads priority. With 5 episodes, 3 done and 2
                    // active, the card shows "5 Episodes • 2 downloading" rather than a ready
                    // count.
                    activeCount > 0               -> "${folder.episodes.size} Episodes • $activeCount downloading"
                    // This branch also matches an empty folder, because 0 equals 0, giving "0
                    // Episodes • Ready offline". The singular "Episode" is used only when there is
                    // exactly one.
                    doneCount == folder.episodes.size -> "${folder.episodes.size} ${if (folder.episodes.size == 1) "Episode" else "Episodes"} • Ready offline"
                    else                          -> "$doneCount/${folder.episodes.size} Episodes ready offline"
                }
                // The colour follows the same test as the border: cyan while any episode is
                // active, otherwise green. This includes partially ready folders such as "3/5
                // Episodes ready offline".
                val statusColor = when {
                    activeCount > 0 -> neliGenreCyan
                    else            -> Color(0xFF34D399)
                }
                // The status is clipped to one ellipsized line so the card height stays fixed as
                // counts change.
                Text(
                    text       = statusSuffix,
                    color      = statusColor,
                    fontSize   = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    overflow   = TextOverflow.Ellipsis,
                    maxLines   = 1
                )
            }

            // ── Navigation arrow ──────────────────────────────────────────────
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Open ${folder.seriesTitle} folder",
                tint = neliTextSecondary,
                modifier = Modifier.size(24.dp)
            )
        }
    }
