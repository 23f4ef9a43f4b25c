/*
 * Draws one filter chip per index in a lazy row. The index picks a filter name, which is compared
 * with the current selection, mapped to a display label and styled by whether it is selected. A
 * click passes the filter and both callbacks to a remembered DiscoveryFilterAndRotateAction. Selection sets the
 * text size, weight and colour, and the width of the bar under the label.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliScreenProfile
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import com.example.ui.theme.neliWarmOrange

// Accent used for the "Adults" chip text and underline.
private val adultRed = Color(0xFFEF4444)

// Filter chip in the discovery filter row; the selected chip gets a gradient underline.
internal class DiscoveryChipItem(
    private val items: List<String>,
    private val selectedFilter: String,
    private val onFilterSelected: (String) -> Unit,
    private val onRotateMovies: () -> Unit,
    private val screenProfile: NeliScreenProfile
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val filter = items[index]
        // The match ignores case, so a selection of "adults" still marks the "Adults" chip as
        // selected. The colour and underline checks below compare the name exactly.
        val isSelected = filter.equals(selectedFilter, ignoreCase = true)
        // Only "All" and "Adults" get new labels. For example, "All" is shown as "Trending". Any
        // filter not listed here is shown under its own name.
        val label = when (filter) {
            "Movies" -> "Movies"
            "Series" -> "Series"
            "All" -> "Trending"
            "Adults" -> "Adults 18+"
            else -> filter
        }
        // The Adults branch must come before the general selected branch, or a selected Adults
        // chip would get the primary colour instead of red.
        val textColor = when {
            isSelected && filter == "Adults" -> adultRed
            isSelected -> neliTextPrimary
            else -> neliTextSecondary.copy(alpha = 0.72f)
        }
        // Keyed on the callbacks and the filter, so the click handler is rebuilt only when one of
        // them changes.
        val onFilterClick = remember(onFilterSelected, filter, onRotateMovies) {
            DiscoveryFilterAndRotateAction(onFilterSelected, filter, onRotateMovies)
        }
        // The test tag uses the lowercased filter, for example discovery_chip_adults.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onFilterClick)
                .padding(horizontal = 2.dp, vertical = 6.dp)
                .testTag("discovery_chip_${filter.lowercase()}"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Selected labels are larger and extra bold: 17 sp instead of 14 sp, or 15 sp instead
            // of 13 sp on small phones. The label stays on one line.
            Text(
                text = label,
                color = textColor,
                fontSize = if (isSelected) (if (screenProfile.isSmallPhone) 15 else 17).sp
                else (if (screenProfile.isSmallPhone) 13 else 14).sp,
                fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium,
                softWrap = false,
                maxLines = 1
            )
            Spacer(Modifier.height(4.dp))
            // The Adults chip's gradient starts at red instead of magenta, whether or not the chip
            // is selected.
            val underline = if (filter == "Adults") {
                Brush.horizontalGradient(listOf(adultRed, neliWarmOrange))
            } else {
                Brush.horizontalGradient(listOf(neliMagenta, neliWarmOrange))
            }
            // The bar is always laid out but has zero width unless selected, so the 4 dp spacer
            // keeps every chip the same height.
            Box(
                Modifier
                    .width(if (isSelected) 22.dp else 0.dp)
                    .height(3.dp)
                    .clip(CircleShape)
                    .background(brush = underline)
            )
        }
    }
}
