/*
 * Renders one season chip in a lazy list. It reads the season number at the given index and
 * compares it with the selected-season state to choose the colors and font weight. On click, it
 * stores that number as the new selection through a remembered action.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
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
import com.example.ui.theme.NeliSurface

class SeasonItemContent(
    private val items: List<Int>,
    private val selectedSeason: androidx.compose.runtime.MutableIntState
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val sNum = items[index]
        // Reading intValue here subscribes the item to the state, so every chip recomposes when
        // the selection changes. For example, selecting season 2 highlights chip 2 and returns the
        // previous chip to its plain style.
        val selected = sNum == selectedSeason.intValue
        // Keyed on the state and season number, so the same click action is reused across
        // recompositions.
        val onClick = remember(selectedSeason, sNum) { SelectSeasonAction(sNum, selectedSeason) }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) NeliMagenta else NeliSurface)
                .border(if (selected) 1.dp else 1.dp, if (selected) NeliMagenta else Color(0x44A855F7), RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            Text(
                text = "Season $sNum",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium
            )
        }
    }
}
