/*
 * Draws one tappable quality chip for a lazy-list index, taking the option at that index from
 * items. The chip is highlighted when it matches selectedQuality, and a tap passes the option to
 * onSelectQuality. The class keeps no state of its own, so the highlight moves only when the
 * caller recomposes with a new selectedQuality.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.DownloadQualityOption
import com.example.ui.theme.NeliMagenta

class DownloadQualityItem(
    private val items: List<DownloadQualityOption>,
    private val selectedQuality: DownloadQualityOption,
    private val onSelectQuality: (DownloadQualityOption) -> Unit
): @Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val quality = items[index]
        // This is an identity check, so an option that is equal but is a different instance is not
        // highlighted.
        val selected = quality === selectedQuality
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) NeliMagenta else Color(0xFF1E1E28))
                .clickable(onClick = remember(onSelectQuality, quality) { SeriesDownloadQualityClick(onSelectQuality, quality) })
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = quality.label,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
