/*
 * A focusable TV card for one channel found by voice search: the LIVE badge, its name and
 * category; selecting it calls onClick.
 */
package com.example.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.LiveChannel
import com.example.ui.theme.NeliLiveRed

@Composable
internal fun TvVoiceChannelCard(channel: LiveChannel, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(180.dp)
            .tvGeminiFocusable(onClick = onClick)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF14192B))
            .padding(12.dp)
            .testTag("tv_voice_channel_${channel.id}")
    ) {
        Box(Modifier.clip(RoundedCornerShape(4.dp)).background(NeliLiveRed)) { liveBadge() }
        Text(channel.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(channel.category, color = Color(0xFFA0AEC0), fontSize = 12.sp, maxLines = 1)
    }
}
