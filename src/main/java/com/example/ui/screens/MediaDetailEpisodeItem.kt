/*
 * Draws one tile in a lazy list of episodes, with the episode number and runtime on the left and
 * an icon button on the right. The tile is highlighted when its index equals the shared
 * activeEpisodeIndex. A tap or a tvGeminiFocusable click runs an OnSelectEpisodeAction built from the
 * constructor's playback inputs. The icon button runs a PendingEpisodeSetter that receives the
 * shared pending-episode state. Download status is looked up by item id in the id set and progress
 * map.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.EpisodeItem
import com.example.model.MediaContent
import com.example.model.PlayableChannel
import com.example.model.PlaybackSourceOption
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary
import com.example.ui.tv.tvGeminiFocusable

/**
 * Holds the episode list and the shared state, so invoke can be called once per list index.
 * activeEpisodeIndex and the two MutableState fields are shared with whoever created this
 * instance.
 */
class MediaDetailEpisodeItem(
    private val items: List<EpisodeItem>,
    private val downloadedIds: Set<String>,
    private val downloadProgress: Map<String, Int>,
    private val activeEpisodeIndex: MutableIntState,
    private val isTvDevice: Boolean,
    private val useInlinePortraitPlayer: Boolean,
    private val onPlayChannel: (PlayableChannel) -> Unit,
    private val media: MediaContent,
    private val selectedPlaybackSource: MutableState<PlaybackSourceOption?>,
    private val pendingEpisodeForQualityDialog: MutableState<EpisodeItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // Reading intValue during composition makes the tile recompose when the active index
        // changes, so the highlight follows the selection.
        val currentIndex = activeEpisodeIndex.intValue
        val isCurrent = index == currentIndex
        val isDownloaded = downloadedIds.contains(item.id)
        // This is null when the episode has no progress entry, and it is passed unchanged to the
        // icon.
        val progress = downloadProgress[item.id]
        // The action is rebuilt only when one of these keys changes. activeEpisodeIndex and
        // selectedPlaybackSource are compared as state objects, not by their current values.
        val playEpisodeAction = remember(
            index,
            activeEpisodeIndex,
            isTvDevice,
            useInlinePortraitPlayer,
            onPlayChannel,
            item,
            media,
            selectedPlaybackSource,
        ) {
            OnSelectEpisodeAction(
                idx = index,
                isTvDevice = isTvDevice,
                useInlinePortraitPlayer = useInlinePortraitPlayer,
                onPlayChannel = onPlayChannel,
                ep = item,
                media = media,
                activeEpisodeIndex = activeEpisodeIndex,
                selectedPlaybackSource = selectedPlaybackSource,
            )
        }
        
        // clip comes before background so the fill takes the rounded shape. padding comes last so
        // the click and focus areas cover the whole 108 by 56 tile.
        val episodeModifier = Modifier
            .width(108.dp)
            .height(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isCurrent) NeliMagenta.copy(alpha = 0.16f) else Color(0xFF1C1C23))
            .border(
                width = if (isCurrent) 1.2.dp else 0.7.dp,
                color = if (isCurrent) NeliMagenta else Color.White.copy(alpha = 0.08f),
                shape = RoundedCornerShape(8.dp)
            )
            .tvGeminiFocusable(shape = RoundedCornerShape(8.dp), onClick = playEpisodeAction)
            .clickable(onClick = playEpisodeAction)
            .padding(horizontal = 10.dp)

        Row(
            modifier = episodeModifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.episodeNumber.toString().padStart(2, '0'),
                    color = if (isCurrent) NeliMagenta else NeliTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = if (item.runtime > 0) "${item.runtime}m" else "HD",
                    color = NeliTextSecondary,
                    fontSize = 11.sp
                )
            }
            
            // Kept across recompositions and rebuilt only when the item changes.
            val onQualityClick = remember(item) {
                PendingEpisodeSetter(item, pendingEpisodeForQualityDialog)
            }
            
            IconButton(
                onClick = onQualityClick,
                modifier = Modifier.size(30.dp)
            ) {
                EpisodeStatusIcon(progress, isDownloaded, item)()
            }
        }
    }
}
