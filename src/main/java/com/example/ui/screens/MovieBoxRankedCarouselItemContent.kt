/*
 * Builds the composable for each index of the filter row, looking up the filter at that index and
 * matching it to selectedFilter ignoring case, so "Action" selects "action". The
 * MovieBoxRankedFilterClick is remembered and rebuilt only when onSelectFilter or the filter
 * changes. Clip comes before background so the fill follows the 18 dp rounded shape. Padding comes
 * after clickable, so the whole padded chip responds to taps. Unselected chips keep a zero-width
 * transparent border, so the modifier chain has the same shape in both states.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextSecondary

// Filter chip shown for each entry of the ranked carousel's filter row.
fun MovieBoxRankedCarouselItemContent(
    items: List<String>,
    selectedFilter: String,
    onSelectFilter: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val filter = items[index]
    val selected = selectedFilter.equals(filter, ignoreCase = true)
    val onClick = remember(onSelectFilter, filter) { MovieBoxRankedFilterClick(onSelectFilter, filter) }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) Color(0xFF262630) else Color.Transparent)
            .border(
                if (selected) 0.8.dp else 0.dp,
                if (selected) NeliMagenta.copy(alpha = 0.65f) else Color.Transparent,
                RoundedCornerShape(18.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        // Text colour and weight follow the same selected flag as the chip's fill and border.
        Text(
            text = filter,
            color = if (selected) Color.White else NeliTextSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
