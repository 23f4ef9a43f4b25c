/*
 * Draws one clickable row of a category list and highlights it when it matches the shared
 * selection. The row takes its label from the list by index and compares it case-insensitively
 * with the selected value. A tap writes that label back into the state, so every row reading the
 * same state redraws. When selected, the row gets a background, a magenta accent bar and a bold
 * magenta label.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliBackground
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextSecondary

@Composable
private fun GenreListItem(
    index: Int,
    items: List<String>,
    selectedCategory: MutableState<String>
) {
    // Throws if the index is outside items, so callers must pass a valid position.
    val cat = items[index]
    // Case-insensitive: a stored "drama" still highlights the row labelled "Drama".
    val selected = selectedCategory.value.equals(cat, ignoreCase = true)
    // Keyed on both the state and the label, so the same action object is reused across
    // recompositions and rebuilt only when either changes.
    val onClick = remember(selectedCategory, cat) { SelectCategoryAction(cat, selectedCategory) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) NeliBackground else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Accent bar shown only for the selected category
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (selected) NeliMagenta else Color.Transparent)
        )
        // The bar always takes 3 dp plus this gap, so selected and unselected labels start at the
        // same x.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = cat,
            color = if (selected) NeliMagenta else NeliTextSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
