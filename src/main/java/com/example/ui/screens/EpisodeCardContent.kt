/*
 * Builds the item renderer for a lazy list of episodes: it returns a composable lambda that, given
 * an index, draws one episode card. The current episode is found by comparing ids with
 * currentEpisodeItem, so a null current item leaves every card unhighlighted. Download state is a
 * lookup of the episode id in downloadedIds. Tapping the card runs the remembered
 * EpisodeChannelSwitchAction. The trailing button runs EpisodeDownloadAction. The thumbnail tile falls
 * back from the episode still to the series poster.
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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.example.model.EpisodeItem
import com.example.model.MediaContent
import com.example.player.LivePlayerController
import com.example.ui.theme.NeliBorder
import com.example.ui.theme.NeliCardPurple
import com.example.ui.theme.NeliLogoGradientBrush
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliNeonCyan
import com.example.ui.theme.NeliSurface
import com.example.ui.theme.NeliSurfaceVariant
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

/**
 * The caller hands the returned lambda to a lazy list's indexed items call, so idx must lie within
 * items; items[idx] throws on any index outside the list. The parameters are captured once, so a
 * new set of inputs needs a new lambda.
 */
@Composable
internal fun EpisodeCardContent(
    items: List<EpisodeItem>,
    currentEpisodeItem: EpisodeItem?,
    downloadedIds: Set<String>,
    playerController: LivePlayerController,
    seriesTitlePrefix: String,
    onDownloadEpisode: (EpisodeItem) -> Unit,
    context: Context,
    activeSeriesMedia: MediaContent?
): @Composable (LazyItemScope.(Int) -> Unit) = { idx ->
    val ep = items[idx]
    val isCurrent = ep.id == currentEpisodeItem?.id
    val isDownloaded = downloadedIds.contains(ep.id)

    val epCardModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(if (isCurrent) NeliCardPurple else NeliSurface)
        .border(
            width = if (isCurrent) 1.3.dp else 1.dp,
            brush = if (isCurrent) NeliLogoGradientBrush else Brush.horizontalGradient(listOf(NeliBorder, NeliBorder)),
            shape = RoundedCornerShape(14.dp)
        )

    val playEpAction = remember(playerController, ep, seriesTitlePrefix) {
        // Keyed on controller, episode and prefix, so the same click handler survives
        // recomposition and is rebuilt only when one of these changes.
        EpisodeChannelSwitchAction(playerController, ep, seriesTitlePrefix)
    }

    Row(
        modifier = epCardModifier
            .clickable(onClick = playEpAction)
            .padding(10.dp)
            .testTag("portrait_episode_card_${ep.id}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 16:9 thumbnail, falling back to the series poster when the episode has no still
        Box(
            modifier = Modifier
                .width(104.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(9.dp))
                .background(NeliSurfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // A still that is null, empty or whitespace falls through to the poster. With no
            // active series or no poster URL, orEmpty yields an empty string instead of null.
            val thumb = ep.thumbnailUrl.takeIf { it?.isNotBlank() == true } ?: activeSeriesMedia?.posterUrl.orEmpty()
            // When no URL is found, no image is requested, and the tile shows only its
            // surface-variant background and the play badge.
            if (thumb.isNotBlank()) {
                val request = ImageRequest.Builder(context)
                    .data(thumb)
                    .crossfade(true)
                    .build()
                // Crop scales the image to cover the whole 16:9 tile. A tall poster therefore
                // loses its top and bottom edges rather than being letterboxed.
                SubcomposeAsyncImage(
                    model = request,
                    contentDescription = ep.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Mini play button on the tile
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(if (isCurrent) NeliMagenta else Color.Black.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center
            ) {
                // Left without a description because the whole card is the clickable target; the
                // badge only signals playability.
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(16.dp)
                )
            }
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // A name that is null or blank is replaced by the number. For episode 4 with no name,
            // the title reads "EP 4 • Episode 4".
            val epName = ep.title.takeIf { !it.isNullOrBlank() } ?: "Episode ${ep.episodeNumber}"
            Text(
                text = "EP ${ep.episodeNumber} • $epName",
                color = NeliTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Only the current card gains the prefix and cyan bold style. For a durationLabel of
            // "42m" it shows "Now Playing • 42m", while other cards show just "42m".
            Text(
                text = if (isCurrent) "Now Playing • ${ep.durationLabel}" else ep.durationLabel,
                color = if (isCurrent) NeliNeonCyan else NeliTextSecondary,
                fontSize = 11.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
            )
        }

        // Inline download action; the icon reflects whether the episode is downloaded
        val dlAction = remember(onDownloadEpisode, ep) {
            // Remembered for the same reason as the card's click action, so a recomposition with
            // the same callback and episode reuses the handler.
            EpisodeDownloadAction(onDownloadEpisode, ep)
        }
        IconButton(
            onClick = dlAction,
            modifier = Modifier.size(36.dp)
        ) {
            // isDownloaded only chooses what is drawn here. The button's onClick is dlAction in
            // both states, so tapping a downloaded episode still invokes the download callback.
            DownloadEpisodeIcon(isEpDownloaded = isDownloaded)
        }
    }
}
