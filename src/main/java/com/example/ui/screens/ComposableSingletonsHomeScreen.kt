/*
 * Builds fixed, stateless pieces for the home screen list: an offline notice row and two ad slot
 * items. The item composables extend LazyItemScope, so they can only be called inside a lazy list
 * item, and the retry label extends RowScope so it can fill a row-shaped content slot such as a
 * button.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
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

import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoNativeCardAd

/**
 * Modifier order matters here. The outer padding insets the strip from the list edges. Clip and
 * background then fill only that rounded area, and the border follows the same 10dp shape. The
 * second padding keeps the icon and text inside the border.
 */
@Composable
fun LazyItemScope.OfflineBannerItem() {
    // Home offline strip ("You're offline …").
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A140C))
            .border(1.dp, Color(0x55F59E0B), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("homepage_offline_banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The icon carries its own test tag, so UI tests can check it apart from the strip.
        Icon(
                imageVector = Icons.Filled.CloudOff,
                contentDescription = "Offline",
                modifier = Modifier.size(18.dp).testTag("homepage_offline_icon"),
                tint = Color(0xFFFBBF24)
        )
        // weight(1f) gives the text whatever row width is left after the 18dp icon and the 10dp
        // gap, so a long message wraps instead of overflowing.
        Text(
            text = "You're offline • Live TV streams require an internet connection.",
            color = Color(0xFFFDE68A),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun RowScope.RetryButtonContent() {
    // Draws only a bold white label, with no icon or spacing of its own.
    Text("Jaribu Tena", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun LazyItemScope.HomeBelowLiveTvBannerAdItem() {
    // Passes a slot name and a full-width modifier that adds space above and below the banner.
    StartIoBannerAd(
        "home_below_live_tv",
        Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp)
    )
}

@Composable
private fun LazyItemScope.LiveTvNativeCardAdItem() {
    // Spans the full width with small insets on all sides, like the other list cards.
    StartIoNativeCardAd(
        "live_tv_native_card",
        1,
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
    )
}
