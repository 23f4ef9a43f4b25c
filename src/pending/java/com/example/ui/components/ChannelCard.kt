/*
 * Draws one live-channel tile. It layers a logo stage, a bottom scrim, a top-left lock or
 * channel-number badge, a top-right LIVE badge and the channel name. The lock state comes from the
 * caller through lockedOverride. When that is null, the card works it out itself from the admin
 * and subscription state flows, and a detected TV always counts as unlocked. isWide changes the
 * aspect ratio, colours, focus scale and glow. It also changes the caption: wide tiles get a
 * left-aligned name plus a category line, standard tiles a centred name.
 */
package com.example.ui.components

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.LiveChannel
import com.example.ui.tv.tvGeminiFocusable

@Composable
fun ChannelCard(
    channel: LiveChannel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    lockedOverride: Boolean? = null,
    channelNumber: Int? = null,
    isWide: Boolean = false
) {
    // A non-null lockedOverride skips all flow collection and TV detection. Otherwise every
    // collected value is a key of the inner remember. A change to the locked ids, either
    // all-locked flag, premium status or TV status therefore reruns isChannelLockedForUser.
    val isLocked = lockedOverride ?: run {
        val context = androidx.compose.ui.platform.LocalContext.current
        // forceTvMode is read while composing and used as a key, so a new value reruns
        // isTelevision for the same context.
        val isTV = remember(context, com.example.ui.theme.NeliThemeManager.forceTvMode) {
            com.example.ui.tv.NeliTvDetector.isTelevision(context)
        }
        val lockedIds by com.example.data.NeliAdminManager.lockedChannelIds.collectAsState()
        val areAllLocked by com.example.data.NeliAdminManager.areAllChannelsLocked.collectAsState()
        val areAllAzamLocked by com.example.data.NeliAdminManager.areAllAzamChannelsLocked.collectAsState()
        val subscription by com.example.data.NeliSubscriptionManager.subscriptionState.collectAsState()
        // isActiveNow is evaluated again on every recomposition, and its Boolean result feeds the
        // remember keys below.
        val isPremiumActive = subscription.isActiveNow()
        remember(channel.id, areAllLocked, areAllAzamLocked, lockedIds, isPremiumActive, isTV) {
            // On TV the lock check is never called, so TV users never see the LOCKED badge from
            // this path.
            if (isTV) false else com.example.data.NeliAdminManager.isChannelLockedForUser(
                channel.id,
                channel,
                isPremiumActive = isPremiumActive,
                context = context
            )
        }
    }

    val shape = RoundedCornerShape(16.dp)
    // Cached per category values. For example, category "  " with categories ["", "Sports"] gives
    // "Sports • HD", and all-blank input gives "Live Broadcast • HD". Only category is trimmed;
    // the fallback entry is used as it is.
    val categoryLabel = remember(channel.category, channel.categories) {
        val primary = channel.category.trim().ifBlank {
            channel.categories.firstOrNull { it.isNotBlank() }.orEmpty()
        }.ifBlank { "Live Broadcast" }
        "$primary • HD"
    }

    // The aspect ratio sets height from width: a 316dp-wide wide tile is 200dp tall, a standard
    // one about 253dp. tvGeminiFocusable comes before clip, so whatever it draws is not cut by the
    // rounded clip. Both it and clickable receive the same onClick.
    Box(
        modifier = modifier
            .testTag("channel_card_${channel.id}")
            .fillMaxWidth()
            .aspectRatio(if (isWide) 1.58f else 1.25f)
            .tvGeminiFocusable(
                shape = shape,
                focusedScale = if (isWide) 1.04f else 1.05f,
                borderWidth = if (isWide) 2.2.dp else 2.dp,
                onClick = onClick
            )
            .clip(shape)
            .background(if (isWide) Color(0xFF0A0D16) else Color(0xFF0A0A0A))
            .border(
                width = 1.dp,
                color = if (isWide) Color.White.copy(alpha = 0.14f) else Color(0xFF282832),
                shape = shape
            )
            .clickable(onClick = onClick)
    ) {
        // The wide tile reserves 22dp at the bottom so the logo stays above the two-line caption.
        // The standard tile lets the logo run under the name and relies on the scrim.
        LuminousChannelLogoStage(
            channel = channel,
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = if (isWide) 22.dp else 0.dp),
            cornerRadius = 0.dp,
            outerPadding = 0.dp,
            imagePadding = if (isWide) 14.dp else 0.dp,
            width = if (isWide) 420 else 300,
            height = if (isWide) 266 else 240,
            testTagPrefix = "channel_logo_stage"
        )

        // Drawn after the logo, so it darkens only the bottom strip (60dp wide, 48dp standard)
        // behind the caption text.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(if (isWide) 60.dp else 48.dp)
                .background(CinemaTileBottomScrim)
        )

        // The lock badge takes the top-left slot before the number badge. A number shows only on
        // unlocked tiles and only when it is positive; null, zero or a negative value shows no
        // badge.
        if (isLocked) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xDD111111))
                    .border(0.8.dp, Color(0x99FF0099), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.5.dp)
                    .testTag("channel_locked_badge_${channel.id}"),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Locked Channel",
                    tint = Color.White,
                    modifier = Modifier.size(10.dp)
                )
                Text(
                    text = "LOCKED",
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.3.sp
                )
            }
        } else if (channelNumber != null && channelNumber > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color(0xE6080C18))
                    .border(1.dp, Color(0xAA00E5FF), RoundedCornerShape(7.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .testTag("channel_number_badge_${channel.id}")
            ) {
                // Wide tiles pad to two digits: 7 gives "CH 07", while 123 stays "CH 123".
                // Standard tiles show "#7".
                Text(
                    text = if (isWide) "CH ${channelNumber.toString().padStart(2, '0')}" else "#$channelNumber",
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp
                )
            }
        }

        // Shown on every tile, locked or not.
        LiveIndicatorBadge(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
        )

        // The wide caption stacks the name and categoryLabel, each cut to one line with an
        // ellipsis. The standard branch shows only the centred name.
        if (isWide) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = channel.name,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = categoryLabel,
                    color = Color(0xFFB4C0D4),
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        } else {
            Text(
                text = channel.name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * A pill with a white dot and "LIVE" on the orange-to-pink gradient. The caller's modifier comes
 * first in the chain, so padding passed in by ChannelCard sits outside the clip and background.
 */
@Composable
fun LiveIndicatorBadge(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(NeliLiveBadgeBrush)
            .padding(horizontal = 6.dp, vertical = 2.5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(5.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
        Text(
            text = "LIVE",
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.5.sp
        )
    }
}

/**
 * Runs from clear at the top to almost opaque black at the bottom, so white caption text stays
 * readable over bright logos.
 */
private val CinemaTileBottomScrim = Brush.verticalGradient(
    colors = listOf(
        Color.Transparent,
        Color(0x55000000),
        Color(0xEE000000)
    )
)

/**
 * A single brush shared by every LiveIndicatorBadge instead of being built again on each
 * composition.
 */
private val NeliLiveBadgeBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFFFF6A00), Color(0xFFFF0080))
)
