/*
 * Draws one category filter chip of a lazy list for a given index. It compares the item with the
 * shared selectedFilter state to choose gradient, border and text style, and a click writes the
 * item back into that state. Because the chip reads selectedFilter.value while composing, changing
 * the state restyles both the previously selected chip and the newly selected one. Every chip
 * shares the same items list and selectedFilter instance, so the list must hold only filters.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliTextPrimary
import java.util.Locale

internal class FilterChipItem(
    private val items: List<Any>,
    private val isLightMode: Boolean,
    private val selectedFilter: MutableState<SearchCategoryFilter>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyListItemScope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if items holds anything other than a
        // SearchCategoryFilter.
        val filter = items[index] as SearchCategoryFilter
        val isSelected = selectedFilter.value == filter
        val chipBrush = if (isSelected) {
            Brush.horizontalGradient(listOf(Color(4294913662), Color(4294929152)))
        } else {
            Brush.horizontalGradient(
                if (isLightMode) {
                    listOf(Color(4294047225), Color(4293060848))
                } else {
                    listOf(Color(572401979), Color(858997077))
                }
            )
        }
        // Clip comes before background so the gradient is cut to the rounded shape. Clickable
        // comes before padding, so the touch area includes the 14dp by 7dp padding.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(chipBrush)
                .border(
                    1.dp,
                    if (isSelected) Color(4294913662) else Color(587202559),
                    RoundedCornerShape(16.dp)
                )
                .clickable(onClick = SearchFilterSelectAction(filter, selectedFilter))
                .padding(horizontal = 14.dp, vertical = 7.dp)
                .testTag("filter_chip_" + filter.name.lowercase(Locale.ROOT)),
            contentAlignment = Alignment.Center
        ) {
            // Selected chips get white bold text over the gradient; the others use the theme's
            // primary text color at medium weight.
            Text(
                text = filter.label,
                color = if (isSelected) Color.White else NeliTextPrimary,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
