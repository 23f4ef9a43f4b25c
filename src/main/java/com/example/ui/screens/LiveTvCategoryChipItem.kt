/*
 * Draws one category chip inside a lazy list. The class captures the category list, the current
 * selection and the device flag, and its invoke extension draws the chip at a given index.
 * Selection sets the fill, border, text color and weight. The device flag sets the focus scale,
 * padding, font size and the colors of unselected chips. Activating a chip passes its category to
 * onCategorySelected.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.neliLogoButtonBrush
import com.example.ui.tv.tvGeminiFocusable

internal class LiveTvCategoryChipItem(
    private val items: List<String>,
    private val selectedCategory: String,
    private val isAllSelected: Boolean,
    private val isTvDevice: Boolean,
    private val onCategorySelected: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items. The name match ignores case, so a selectedCategory of
        // "news" highlights the chip "News". The "All Channels" check compares the name exactly.
        val category = items[index]
        // The "All Channels" chip is also highlighted while the all-channels view is active.
        val isCategorySelected = category.equals(selectedCategory, ignoreCase = true) ||
            (category == "All Channels" && isAllSelected)
        // Clipping comes before the background, so the fill follows the rounded corners. Padding
        // comes after clickable, so the padded area is part of the tap target. The test tag embeds
        // the category name, for example live_cat_chip_News.
        Box(
            modifier =
                Modifier
                    .tvGeminiFocusable(
                        shape = RoundedCornerShape(20.dp),
                        focusedScale = if (isTvDevice) 1.04f else 1.06f,
                        borderWidth = 2.dp,
                        onClick = { onCategorySelected(category) }
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .then(
                        if (isCategorySelected) {
                            Modifier.background(neliLogoButtonBrush)
                        } else {
                            // Unselected chips get a solid fill that differs between TV and other
                            // devices.
                            Modifier.background(
                                if (isTvDevice) {
                                    Color(0xFF101522)
                                } else {
                                    Color(0xFF141414)
                                }
                            )
                        }
                    )
                    .border(
                        1.dp,
                        if (isCategorySelected) {
                            Color(0xAA00E5FF)
                        } else {
                            // The unselected border is translucent white, slightly stronger on TV.
                            Color.White.copy(alpha = if (isTvDevice) 0.16f else 0.12f)
                        },
                        RoundedCornerShape(20.dp)
                    )
                    .clickable { onCategorySelected(category) }
                    .padding(
                        horizontal = if (isTvDevice) 18.dp else 16.dp,
                        vertical = if (isTvDevice) 9.dp else 8.dp
                    )
                    .testTag("live_cat_chip_$category")
        ) {
            // Wrapping is off and lines are capped at one, so long names keep the chip on a single
            // line.
            Text(
                text = category,
                color = if (isCategorySelected) Color.White else Color(0xFFD4D4D8),
                fontSize = if (isTvDevice) 13.sp else 12.5.sp,
                fontWeight = if (isCategorySelected) FontWeight.ExtraBold else FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
