/*
 * Draws the header row for a content section: a gradient accent bar and a one-line title on the
 * left, and on the right an optional refresh button and an optional action link with a chevron.
 * Every size, padding and colour switches on isTv. On TV the tappable parts also get
 * tvGeminiFocusable, while touch clicks go through clickable in both modes. The caller owns the
 * refresh state and passes isRefreshing only to tint the icon.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliLogoVerticalBarBrush
import com.example.ui.theme.NeliNeonCyan
import com.example.ui.tv.tvGeminiFocusable

/**
 * A null onRefresh hides the refresh button, and a blank actionText hides the action. When
 * showAction is false, the action text still shows, but it cannot be clicked and has no chevron.
 */
@Composable
private fun NetflixSectionHeader(
    title: String,
    actionText: String = "See All",
    showAction: Boolean = true,
    onAction: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    isRefreshing: Boolean = false,
    isTv: Boolean = false,
) {
    // SpaceBetween pushes the action group to the trailing edge. TV uses wider horizontal padding
    // but tighter vertical padding, 24/8 dp against 18/10 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = if (isTv) 24.dp else 18.dp,
                vertical = if (isTv) 8.dp else 10.dp,
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take only the width left after the unweighted action group is
        // measured, so a long title ellipsizes instead of pushing the actions off screen.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 4×22 dp bar is clipped before the brush is painted, so the gradient keeps the 2
            // dp rounded corners.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(NeliLogoVerticalBarBrush),
            )
            Text(
                text = title,
                color = Color.White,
                fontSize = if (isTv) 20.sp else 19.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.3).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button exists only when onRefresh is non-null. The same lambda is wired to both
            // the TV focus handler and clickable, so D-pad and touch trigger the same refresh.
            onRefresh?.let { refresh ->
                Box(
                    modifier = Modifier
                        .size(if (isTv) 36.dp else 32.dp)
                        .clip(CircleShape)
                        .background(if (isTv) Color(0xFF101522) else Color.Transparent)
                        .then(
                            if (isTv) {
                                // On TV the button gets a dark fill and a faint white ring.
                                // tvGeminiFocusable receives the circle shape and the refresh
                                // callback.
                                Modifier
                                    .border(
                                        width = 1.dp,
                                        color = Color.White.copy(alpha = 0.16f),
                                        shape = CircleShape,
                                    )
                                    .tvGeminiFocusable(
                                        CircleShape,
                                        1.06f,
                                        onClick = refresh,
                                    )
                            } else {
                                // Off TV, the empty Modifier leaves the chain unchanged, so the
                                // button is transparent, has no border and is click-only.
                                Modifier
                            },
                        )
                        .clickable(onClick = refresh)
                        .testTag("refresh_live_tv_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon turns neon cyan while isRefreshing is true and slate grey
                    // otherwise. Its label gives screen readers a name for the button.
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Refresh Live TV",
                        modifier = Modifier.size(18.dp),
                        tint = if (isRefreshing) NeliNeonCyan else Color(0xFFCBD5E1),
                    )
                }
            }

            // A blank actionText, such as "" or "  ", removes the whole action even if showAction
            // is true.
            if (actionText.isNotBlank()) {
                // Clipping comes before clickable, so the press indication stays inside the 8 dp
                // corners. Padding comes after it, so the padded area is part of the tap target.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .then(
                            if (isTv && showAction) {
                                // Focus handling is added only when the action is enabled, so a
                                // disabled action on TV cannot take D-pad focus.
                                Modifier.tvGeminiFocusable(
                                    RoundedCornerShape(8.dp),
                                    1.04f,
                                    onClick = onAction,
                                )
                            } else {
                                Modifier
                            },
                        )
                        .clickable(enabled = showAction, onClick = onAction)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text is cyan on TV and light grey elsewhere. The chevron uses the same
                    // colour so the two read as one control.
                    Text(
                        text = actionText,
                        color = if (isTv) NeliGenreCyan else Color(0xFFD4D4D8),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The chevron appears only when the action is enabled, marking the text as
                    // tappable.
                    if (showAction) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = if (isTv) NeliGenreCyan else Color(0xFFD4D4D8),
                        )
                    }
                }
            }
        }
    }
}
