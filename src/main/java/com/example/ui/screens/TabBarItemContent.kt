/*
 * Draws one tappable genre chip inside a lazy list: its label is styled by whether it matches the
 * currently selected tab, and one particular chip also gets a small circular badge. A tap only
 * reports the chip's own label through onTabSelected, so the caller must change tab and recompose
 * for the highlight to move.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliTextSecondary

@Composable
private fun LazyItemScope.TabBarItemContent(
    chip: String,
    tab: String,
    onTabSelected: (String) -> Unit,
    isLightMode: Boolean
) {
    // Case is ignored, so tab "midnight" still marks chip "Midnight" as selected.
    val isSelected = tab.equals(chip, ignoreCase = true)
    // The test tag uses the lowercased label, e.g. chip "Midnight" becomes
    // home_genre_chip_midnight.
    Row(
        modifier = Modifier
            .clickable { onTabSelected(chip) }
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .testTag("home_genre_chip_${chip.lowercase()}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Order matters: the light-mode case must come before the plain selected case, or selected
        // light-mode text would turn white; unselected chips ignore the mode.
        val textColor = when {
            isSelected && isLightMode -> Color(0xFF16101B)
            isSelected -> Color.White
            else -> NeliTextSecondary
        }
        // Selected = larger font + ExtraBold; unselected = smaller font + Medium
        val fontSize = if (isSelected) 16.5.sp else 14.5.sp
        val fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium
        Text(
            text = chip,
            fontSize = fontSize,
            fontWeight = fontWeight,
            color = textColor
        )
        // This comparison is exact and case-sensitive, unlike the selection check above.
        if (chip == "Midnight") {
            // Clip runs first so the translucent fill stays inside the circle, and padding runs
            // last so it insets the badge text inside the drawn border.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0xFFE51937).copy(alpha = 0.22f))
                    .border(0.7.dp, Color(0xFFE51937), CircleShape)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "18",
                    fontSize = 9.sp,
                    color = Color(0xFFFF4D6D),
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
