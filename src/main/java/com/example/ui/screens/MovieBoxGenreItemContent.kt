/*
 * Renders one tappable genre chip for a lazy list. The list calls this object with each index in
 * place of an item-content lambda. The string at that index becomes a rounded, tinted box with
 * white text, and tapping the box passes that same string to onOpenGenre.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliMagenta

internal class MovieBoxGenreItemContent(
    private val items: List<String>,
    private val onOpenGenre: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, or the lookup throws.
    val genre = items[index]
    val genreColor = NeliMagenta
    // Fill and border use one colour at different alphas, 0.16 and 0.45, so the border stands out
    // from the fill. The clip and border repeat the same 14 dp corner shape so their edges line
    // up.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(genreColor.copy(alpha = 0.16f))
            .border(0.7.dp, genreColor.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
            .clickable(onClick = GenreClickAction(onOpenGenre, genre))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = genre,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    }
}
