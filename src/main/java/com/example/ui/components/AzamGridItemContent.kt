/*
 * Renders one tile of a lazy grid of live channels that the user can pick to play on a cast TV
 * session. The class holds the channel list, user and premium state, the cast session state and a
 * selection callback, and its composable method builds the tile for one index. Each tile computes
 * two flags, locked and isCastingThis, and every colour, label and icon on the tile is chosen from
 * them, with locked taking precedence. Tapping anywhere on the tile passes that channel to the
 * callback.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.data.ChannelRepository
import com.example.data.NeliAdminManager
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import com.example.player.ScanToCastSessionState
import com.example.ui.theme.neliBorder
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliLiveRed
import com.example.ui.theme.neliMagenta

/**
 * The State holders for locked ids and the lock-all flag are read inside the composable, so a
 * change to either triggers recomposition of every tile that read them.
 */
class AzamGridItemContent(
    private val items: List<LiveChannel>,
    private val currentUser: UserAccountEntity?,
    private val isPremiumActive: Boolean,
    private val sessionState: ScanToCastSessionState,
    private val onSelectAzamChannelForCastedPlayer: (LiveChannel) -> Unit,
    private val lockedChannelIds: State<Set<String>>,
    private val lockAllForFree: State<Boolean>,
    private val context: Context
) {

    /**
     * Called once per grid cell with that cell's index. It reads shared state but keeps none of
     * its own beyond the remembered lock result and logo URL.
     */
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val channel = items[index]

        // The State values are remember keys even though the call does not receive them, so a
        // change to the locked set or a lock-all flag (every channel, every Azam channel) discards
        // the cached result and asks NeliAdminManager again. A change to user, premium status or
        // channel id does the same.
        val lockAllAzam by NeliAdminManager.areAllAzamChannelsLocked.collectAsState()
        val locked = remember(channel.id, currentUser, isPremiumActive, lockedChannelIds.value, lockAllForFree.value, lockAllAzam) {
            NeliAdminManager.isChannelLockedForUser(
                channel.id,
                channel,
                currentUser = currentUser,
                isPremiumActive = isPremiumActive,
                context = context
            )
        }
        // The id match ignores case. A session that is itself pay-to-watch locked never marks a
        // tile as casting.
        val isCastingThis = sessionState.channelId.equals(channel.id, ignoreCase = true) && !sessionState.isPayToWatchLocked

        // Recomputed only when the channel's id or thumbnail URL changes, so scrolling and
        // recomposition do not resolve the URL again.
        val logoUrl = remember(channel.id, channel.thumbnailUrl) {
            ChannelRepository.resolveGuaranteedChannelLogoUrl(channel)
        }

        // Clipping comes before background so the fill follows the 16dp corners. Clickable comes
        // before the inner padding so the whole card, padding included, takes taps. Border colour
        // checks locked first: a locked channel that is also casting gets the amber border at the
        // 1.5dp casting width, on the casting background.
        val gridItemModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (isCastingThis) Color(0xFF132A26) else Color(0xFF141B2D))
            .border(
                width = if (isCastingThis) 1.5.dp else 1.dp,
                color = if (locked) Color(0xFFF59E0B).copy(alpha = 0.75f) else if (isCastingThis) Color(0xFF34D399) else neliBorder,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = ScanToCastAzamChannelClick(onSelectAzamChannelForCastedPlayer, channel))
            .padding(12.dp)
            .testTag("scan_to_cast_grid_item_${channel.id}")

        // Stacks the logo box, the name and the action row with 8dp between each.
        androidx.compose.foundation.layout.Column(
            modifier = gridItemModifier,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
        ) {
            // Fixed 96dp logo area, so every tile in a row lines up whatever the image size.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF0B101D)),
                contentAlignment = Alignment.Center
            ) {
                // With Fit and 10dp inner padding, the whole logo always stays visible inside the
                // box. Any aspect ratio is letterboxed on the dark background. Disk and memory
                // caching are both on, so tiles scrolling back into view reuse the loaded image.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(logoUrl)
                        .crossfade(true)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .build(),
                    contentDescription = channel.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(10.dp),
                    contentScale = ContentScale.Fit
                )

                // Status badge in the top-end corner: locked, on TV or live
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (locked) Color(0xFFF59E0B) else if (isCastingThis) Color(0xFF10B981) else neliLiveRed)
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The lock icon appears only in the locked state, so the badge grows to fit
                    // it. Otherwise the badge holds text alone.
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon's content description duplicates the label beside it, so a
                        // screen reader announces the locked state twice.
                        if (locked) {
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.Lock,
                                contentDescription = "Pay to Watch",
                                modifier = Modifier.size(10.dp),
                                tint = Color.Black
                            )
                        }
                        // Same precedence as the border: locked beats casting, which beats the
                        // default LIVE. Black text is used only on the locked badge background.
                        androidx.compose.material3.Text(
                            text = if (locked) "Pay to Watch" else if (isCastingThis) "ON TV" else "LIVE",
                            color = if (locked) Color.Black else Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }

            // Long names are cut to one line with an ellipsis so every tile keeps the same height.
            androidx.compose.material3.Text(
                text = channel.name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            
            // SpaceBetween pins the action text to the start and the icon to the end of the row.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Three-way label with the same priority as the badge. A casting channel that is
                // also locked shows "Pay to Watch" here.
                androidx.compose.material3.Text(
                    text = if (locked) "Pay to Watch" else if (isCastingThis) "Playing on Casted TV \u2713" else "Play on Casted TV",
                    color = if (locked) Color(0xFFFBBF24) else if (isCastingThis) Color(0xFF34D399) else neliGenreCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                // The description is null because the text beside the icon already states the
                // action. The tint follows locked only, so a casting tile keeps the default play
                // tint.
                androidx.compose.material3.Icon(
                    imageVector = if (locked) Icons.Default.Lock else androidx.compose.material.icons.Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (locked) Color(0xFFFBBF24) else neliMagenta
                )
            }
        }
    }
}
