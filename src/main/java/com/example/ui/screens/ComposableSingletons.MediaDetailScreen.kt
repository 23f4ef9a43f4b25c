/*
 * Holds fixed composable content blocks as top-level values: navigation and dialog icons, two ad
 * slots, a "For you" section header and download button labels. Each value is created once and
 * then reused, so every caller receives the same lambda instance. Values typed with a
 * LazyItemScope or RowScope receiver can only be passed where a lazy list item or row content slot
 * is expected. None of them reads state, so their output never changes.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ads.StartIoBannerAd
import com.example.ads.StartIoNativeCardAd
import com.example.ui.theme.neliLogoButtonBrush
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary

internal val lambda_216943063: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * Sized to 16dp, smaller than the 24dp default that the unsized close and back icons in this file
 * get.
 */
internal val lambda_1511353330: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Dismiss",
        tint = Color.White,
        modifier = Modifier.size(16.dp)
    )
}

/**
 * Horizontal padding of 14dp matches the header block below. Vertical padding is zero, so any
 * vertical spacing must come from the list that hosts this item.
 */
internal val lambda_2072115880: @Composable LazyItemScope.() -> Unit = @Composable {
    StartIoBannerAd(placementKey = "detail_mid_banner", modifier = Modifier.padding(horizontal = 14.dp, vertical = 0.dp))
}

/**
 * An adCount of 1 requests a single native card for this slot.
 */
internal val lambda_373284671: @Composable LazyItemScope.() -> Unit = @Composable {
    StartIoNativeCardAd(placementKey = "detail_mid_native", adIndex = 1, modifier = Modifier.padding(horizontal = 14.dp, vertical = 0.dp))
}

/**
 * Spans the full row width and leaves a 6dp gap between the title block and the divider.
 */
internal val lambda_1342302775: @Composable LazyItemScope.() -> Unit = @Composable {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The fixed 64dp width bounds both the title text and the underline, because the
        // underline's fillMaxWidth fills this column rather than the whole row.
        Column(modifier = Modifier.width(64.dp)) {
            Text("For you", color = neliTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(modifier = Modifier.height(5.dp))
            // The clip comes before the background, so the gradient is drawn inside the circle
            // shape and the 2.5dp bar ends up with rounded ends.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.5.dp)
                    .clip(CircleShape)
                    .background(neliLogoButtonBrush)
            )
        }
        // White at 8% alpha gives a faint separator line.
        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
    }
}

/**
 * Same back icon as above, but at an explicit 22dp.
 */
internal val lambda_1194708089: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White,
        modifier = Modifier.size(22.dp)
    )
}

internal val lambda_386964724: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.AspectRatio, contentDescription = "Toggle Aspect Fit", tint = Color.White, modifier = Modifier.size(18.dp))
}

internal val lambda_1389771051: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Fullscreen,
        contentDescription = "Fullscreen Landscape",
        tint = Color.White,
        modifier = Modifier.size(22.dp)
    )
}

/**
 * Uses the secondary text tint, while the close icon that follows is white.
 */
internal val lambda_1232960291: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = neliTextSecondary)
}

internal val lambda_1501545223: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = Color.White
    )
}

internal val lambda_1894262650: @Composable RowScope.() -> Unit = @Composable {
    Text("Download All", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

internal val lambda_2085177483: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = neliTextSecondary)
}

/**
 * No colors are set here, so both the icon and the text take the content color of the enclosing
 * button. The 8dp spacer separates the icon from the label.
 */
internal val lambda_1725477222: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Download Now", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
