/*
 * Draws the category at a list index as a pill chip, and tapping it writes that category into the
 * shared selection state. The selected look (background, text colour, bold weight) comes from
 * comparing the chip with that state on each composition. Its test tag uses the category
 * lower-cased under the root locale, so the tag does not change with device language.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliSurfaceVariant
import com.example.ui.theme.NeliTextPrimary
import java.util.Locale

internal class AdultCategoryChipItem(
    private val items: List<String>,
    private val selectedAdultCategory: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Case-insensitive, so a state of "drama" still highlights a "Drama" chip.
        val isSelected = category.equals(selectedAdultCategory.value, ignoreCase = true)
        val bgColor = if (isSelected) Color(0xFFEF4444) else NeliSurfaceVariant
        // Remembered per state and category; clicking stores the chip's text exactly as listed.
        val onClick = remember(selectedAdultCategory, category) { SelectAdultCategoryAction(category, selectedAdultCategory) }
        // Padding comes after clip, background and clickable, so the padded area is tinted and
        // tappable.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(bgColor)
                .clickable(onClick = onClick)
                .padding(horizontal = 13.dp, vertical = 6.dp)
                .testTag("adult_cat_chip_${category.lowercase(Locale.ROOT)}"),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = category,
                color = if (isSelected) Color.White else NeliTextPrimary,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}
