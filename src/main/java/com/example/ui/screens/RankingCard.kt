/*
 * One line of the genre ranking page: the rank (gold, silver and bronze for the first three),
 * the poster and the title with its year and genre.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.example.data.MediaContentRepository
import com.example.model.MediaContent
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Composable
fun RankingCard(index: Int, item: MediaContent, onClick: () -> Unit) {
    val rankColor = when (index) {
        0 -> Color(0xFFF5C518)
        1 -> Color(0xFFC0C0C0)
        2 -> Color(0xFFCD7F32)
        else -> NeliTextSecondary
    }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("ranking_card_${index + 1}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text((index + 1).toString(), color = rankColor, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.width(30.dp))
        AsyncImage(
            model = MediaContentRepository.resolveGuaranteedMediaImageUrl(item.posterUrl, item.backdropUrl, item.streamUrl),
            contentDescription = item.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(width = 60.dp, height = 86.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E1E26))
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, color = NeliTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(listOf(item.releaseYear, item.genre).filter { it.isNotBlank() }.joinToString(" • "), color = NeliTextSecondary, fontSize = 12.sp, maxLines = 1)
        }
    }
}
