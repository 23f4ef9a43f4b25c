/*
 * The recommendation popup shown at the fixed hours NeliRecommendedEntryManager picks: the title's
 * poster and name with Watch Now and Details actions and a close button.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.model.MediaContent
import com.example.ui.theme.NeliMagenta

@Composable
fun NeliRecommendedEntryOverlay(
    movie: MediaContent,
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onWatchNow: (MediaContent) -> Unit,
    onOpenDetails: (MediaContent) -> Unit
) {
    if (!isVisible) return
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xB3000000)).testTag("recommended_entry_overlay"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp).clip(RoundedCornerShape(20.dp)).background(Color(0xFF140928)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Recommended for you", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = lambda427195416)
            }
            AsyncImage(model = movie.posterUrl, contentDescription = movie.title, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(14.dp)))
            Text(movie.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { onWatchNow(movie) }, colors = ButtonDefaults.buttonColors(containerColor = NeliMagenta),
                    modifier = Modifier.testTag("recommended_watch_now"), content = lambda1237102673)
                OutlinedButton(onClick = { onOpenDetails(movie) }, modifier = Modifier.testTag("recommended_details"), content = lambda248900239)
            }
        }
    }
}
