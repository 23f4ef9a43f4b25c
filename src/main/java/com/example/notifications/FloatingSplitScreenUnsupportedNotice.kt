/*
 * The in-app "split-screen not supported" pill NeliApp draws above everything. It shows while
 * NeliSplitScreenNotifier's flag is set (the notifier hides it after 3 seconds) and a tap hides it
 * at once.
 */
package com.example.notifications

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FloatingSplitScreenUnsupportedNotice(modifier: Modifier = Modifier) {
    val isVisible by NeliSplitScreenNotifier.isUnsupportedNoticeVisible.collectAsState()
    // Full width with the pill centred near the top, so no BoxScope alignment is needed.
    Box(modifier = modifier.fillMaxWidth().statusBarsPadding().padding(top = 12.dp), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(visible = isVisible, enter = fadeIn(), exit = fadeOut()) {
            Text(
                text = "Split-screen isn't supported on this device",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xE6202030))
                    .clickable { NeliSplitScreenNotifier.dismiss() }
                    .padding(horizontal = 18.dp, vertical = 10.dp)
                    .testTag("split_screen_unsupported_notice")
            )
        }
    }
}
