/*
 * Draws one fixed-size numbered pill per episode and serves as a lazy list's item content, called
 * with the item scope and an index. The pill whose id equals the id of currentEpisodeItem is
 * filled magenta, with a white border and white text. A click hands the episode, seriesTitlePrefix
 * and the chosen playback source, if any, to the player controller. The pill keeps no state of its
 * own, so its highlight changes only when it is recomposed with a different currentEpisodeItem.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.EpisodeItem
import com.example.model.PlaybackSourceOption
import com.example.player.LivePlayerController
import com.example.ui.theme.NeliBorder
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliSurfaceVariant
import com.example.ui.theme.NeliTextPrimary

internal class EpisodeQuickPillContent(
    private val items: List<EpisodeItem>,
    private val currentEpisodeItem: EpisodeItem?,
    private val playerController: LivePlayerController,
    private val seriesTitlePrefix: String,
    private val source: PlaybackSourceOption? = null,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        with(itemScope) {
            val episode = items[index]
            // Matching uses ids with ==, so an equal-id copy of the current episode is still
            // highlighted.
            val isCurrent = episode.id == currentEpisodeItem?.id
            // The fixed 50 by 38 dp size keeps pills the same width whether the number has one
            // digit or two.
            val modifier = Modifier
                .size(50.dp, 38.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (isCurrent) {
                        NeliMagenta
                    } else {
                        NeliSurfaceVariant
                    },
                )
                .border(
                    width = 1.dp,
                    color = if (isCurrent) Color.White else NeliBorder,
                    shape = RoundedCornerShape(10.dp),
                )
            // Centered alignment keeps the number in the middle of the fixed-size pill.
            Box(
                modifier = modifier
                    // Tapping a pill starts playback of that episode.
                    .clickable { playerController.playEpisode(episode, seriesTitlePrefix, source) }
                    .testTag("episode_quick_pill_${episode.episodeNumber}"),
                contentAlignment = Alignment.Center,
            ) {
                // The label shows only the episode number, with no season.
                Text(
                    text = episode.episodeNumber.toString(),
                    color = if (isCurrent) Color.White else NeliTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}
