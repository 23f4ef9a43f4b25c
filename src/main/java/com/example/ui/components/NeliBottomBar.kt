/*
 * Draws a bottom navigation bar that shows every BottomNavTab entry as an equal-width cell and
 * reports taps through onTabSelected. The public bar picks its colours from the light or dark
 * theme and a compact flag from the screen profile. It also works out which cells get a badge dot,
 * then hands these values to BottomNavItemCell. The cell animates its tint and swaps between the
 * selected and unselected icons.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.neliLiveRed
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.NeliThemeManager
import com.example.ui.theme.rememberNeliScreenProfile

@Composable
fun NeliBottomBar(
    selectedTab: BottomNavTab,
    onTabSelected: (BottomNavTab) -> Unit,
    unreadCount: Int = 0,
    showAccountBadge: Boolean = false,
    subtitle: String = "",
    onLongPress: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val isLight = NeliThemeManager.isLightMode()
    val profile = rememberNeliScreenProfile()
    // Compact mode only shrinks the label font. It applies when the profile marks a small phone or
    // the width is under 360 dp, so a 340 dp screen gets 9.5 sp labels instead of 10.5 sp.
    val isCompact = profile.isSmallPhone || profile.widthDp < 360
    val bg = if (isLight) Color(0xFFFFFFFF) else Color(0xFF0A0A0D)
    // This colour is used only for the thin divider drawn along the top edge.
    val top = if (isLight) Color(0x1A000000) else Color(0xFF1E1E24)
    val active = neliMagenta

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("neli_bottom_bar"),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        color = bg
    ) {
        // The padding sits inside the Surface, so the background still paints under the navigation
        // bar and cutout while the tabs stay clear of them. Each windowInsetsPadding consumes the
        // insets it applies, so a side covered by both is not padded twice.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(
                    WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)
                )
                .windowInsetsPadding(WindowInsets.navigationBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(
                thickness = 0.75.dp,
                color = top
            )
            // Every cell gets weight(1f), so the tabs split the row width equally inside this
            // fixed 58 dp height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 4.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The cells follow the declaration order of the BottomNavTab enum.
                BottomNavTab.entries.forEach { t ->
                    // Only the library and account tabs can show a badge dot
                    val hasBadge = when (t) {
                        // A zero or negative count shows no dot.
                        BottomNavTab.LIBRARY -> unreadCount > 0
                        BottomNavTab.ACCOUNT -> showAccountBadge
                        else -> false
                    }
                    val selected = selectedTab == t
                    // Keying on the callback and the tab keeps the same lambda instance across
                    // recompositions. This lets the cell skip recomposing when only unrelated
                    // state changes.
                    val onClick = remember(onTabSelected, t) { { onTabSelected(t) } }
                    BottomNavItemCell(
                        tab = t,
                        selected = selected,
                        compact = isCompact,
                        lightMode = isLight,
                        selectedColor = active,
                        hasBadge = hasBadge,
                        onClick = onClick,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
private fun BottomNavItemCell(
    tab: BottomNavTab,
    selected: Boolean,
    compact: Boolean,
    lightMode: Boolean,
    selectedColor: Color,
    hasBadge: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The one animated colour drives both the icon and the label. A selection change fades between
    // the accent and a theme-dependent grey instead of jumping.
    val tint by animateColorAsState(
        targetValue = if (selected) selectedColor else if (lightMode) Color(0xFF6B5D75) else Color(0xFFA3A3AD),
        label = "neli_bottom_nav_tint"
    )
    // The cell fills the full row height, so the whole column is the tap target and not just the
    // icon. The per-tab test tag lets tests address each tab.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .testTag(tab.tag)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    if (selected) tab.selectedIcon else tab.unselectedIcon,
                    contentDescription = tab.label,
                    modifier = Modifier.size(23.dp),
                    tint = tint
                )
                // The dot is a 7 dp red circle pinned to the icon's top-end corner and nudged 2 dp
                // right and 1 dp up. It overlaps the icon without changing the cell's layout.
                if (hasBadge) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 2.dp, y = (-1).dp)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(neliLiveRed)
                    )
                }
            }
            // Labels never wrap. A label too wide for its cell is cut with an ellipsis, and the
            // selected tab's label is bold.
            Text(
                tab.label,
                color = tint,
                fontSize = if (compact) 9.5.sp else 10.5.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
