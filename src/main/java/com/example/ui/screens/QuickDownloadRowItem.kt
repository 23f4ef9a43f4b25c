/*
 * Draws one row of a quick-download list: a poster thumbnail, the title, the genre and duration, a
 * progress line while a download runs, and an action button. The class is itself the content
 * lambda for a lazy list item, so the list calls invoke with an index into items. All download
 * state comes in as id sets, a progress map and a list of download records keyed by media id, and
 * the row only reads them. The button sends each click to one of three callbacks chosen from that
 * state. The only things the row remembers are the image request and the click handler.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import coil.request.ImageRequest
import com.example.data.MediaContentRepository
import com.example.data.local.DownloadedItemEntity
import com.example.model.MediaContent
import com.example.ui.theme.NeliScreenProfile
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliSurface
import com.example.ui.theme.neliSurfaceVariant
import com.example.ui.theme.neliTextPrimary

/**
 * Every collection is a snapshot the caller provides, and an index outside items makes
 * items[index] throw.
 */
internal class QuickDownloadRowItem(
    private val items: List<MediaContent>,
    private val downloadedIds: Set<String>,
    private val downloadingIds: Set<String>,
    private val downloadProgress: Map<String, Int>,
    private val downloads: List<DownloadedItemEntity>,
    private val onPlayDownloaded: (DownloadedItemEntity) -> Unit,
    private val onPlayQuickMediaOffline: (MediaContent) -> Unit,
    private val onStartQuickDownload: (MediaContent) -> Unit,
    private val screenProfile: NeliScreenProfile
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isDownloaded = downloadedIds.contains(item.id)
        // Either source is enough to count as downloading, so an id that appears only in
        // downloadProgress still shows progress and disables the button.
        val isDownloading = downloadingIds.contains(item.id) || downloadProgress.containsKey(item.id)
        // A missing progress entry reads as 0, so an id found only in downloadingIds shows
        // "Downloading (0%)...".
        val progress = downloadProgress[item.id] ?: 0
        val thumbnailUrl = MediaContentRepository.resolveGuaranteedMediaImageUrl(
            item.posterUrl,
            item.backdropUrl,
            item.streamUrl
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(neliSurface)
                .border(1.dp, Color(0xFF252D40), RoundedCornerShape(14.dp))
                .padding(10.dp)
                .testTag("quick_download_row_${item.id}"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val context = LocalContext.current
            // The request is rebuilt only when the item id or the resolved URL changes, not on
            // every recomposition. It always asks for a fixed 168 by 222 pixel size with no
            // crossfade.
            val thumbRequest = remember(item.id, thumbnailUrl) {
                ImageRequest.Builder(context)
                    .data(thumbnailUrl)
                    .size(168, 222)
                    .crossfade(false)
                    .build()
            }
            Box(
                modifier = Modifier
                    .size(width = 52.dp, height = 72.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(neliSurfaceVariant),
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = thumbRequest,
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.title,
                    color = neliTextPrimary,
                    fontSize = (if (screenProfile.isSmallPhone) 13 else 14).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "${item.primaryGenre} • ${item.duration}",
                    color = neliGenreCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The progress line shows only while isDownloading is true.
                if (isDownloading) {
                    Text(
                        text = "Downloading ($progress%)...",
                        color = neliMagenta,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1
                    )
                }
            }

            Button(
                onClick = remember(isDownloaded, downloads, item, onPlayDownloaded, onPlayQuickMediaOffline, isDownloading, onStartQuickDownload) {
                    PlayOrDownloadAction(isDownloaded, downloads, onPlayDownloaded, onPlayQuickMediaOffline, item, isDownloading, onStartQuickDownload)
                },
                modifier = Modifier
                    .height(38.dp)
                    .testTag("quick_download_btn_${item.id}"),
                enabled = !isDownloading,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isDownloaded) Color(0xFFFF2E7E) else if (isDownloading) neliSurfaceVariant else neliMagenta
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
            ) {
                // The label gets the same flags and progress value that control the button's
                // behavior.
                QuickDownloadLabel(isDownloaded = isDownloaded, isDownloading = isDownloading, progress = progress)
            }
        }
    }
}
