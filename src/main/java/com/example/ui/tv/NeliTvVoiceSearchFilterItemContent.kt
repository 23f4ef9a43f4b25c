/*
 * Draws one voice search filter chip in a lazy list, taking the chip's filter from the list by
 * index. A single MutableState holds the selection for all chips. Each chip compares its own
 * filter with that state to pick its colors. A click writes the chip's filter back into the state,
 * so every chip redraws against the new selection.
 */
package com.example.ui.tv

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliGenreCyan

/** Az items() tartalom-lambdája a hangkeresés szűrő-chipjeihez. */
class NeliTvVoiceSearchFilterItemContent(
    private val items: List<TvVoiceSearchFilter>,
    private val selectedFilterState: MutableState<TvVoiceSearchFilter>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: kotlin.Int) {
          // The index must lie within the items list, or this lookup throws.
          val item = items[index]
            // Selection is decided by equality, so if the list holds equal filters, each of them
            // shows as selected.
            val selected = selectedFilterState.value == item
            // The clip comes before the background so the fill follows the rounded corners. The
            // test tag uses the lowercased name, so a name ALL gives tv_voice_filter_all.
            Box(
            modifier = Modifier
              .tvGeminiFocusable(
                shape = RoundedCornerShape(12.dp),
                focusedScale = 1.07f,
                borderWidth = 2.dp,
                onClick = SelectVoiceFilterAction(item, selectedFilterState),
              )
              .clip(RoundedCornerShape(12.dp))
              .background(if (selected) NeliGenreCyan else Color(0xFF121626))
              .padding(horizontal = 16.dp, vertical = 9.dp)
              .testTag("tv_voice_filter_${item.name.lowercase()}"),
            contentAlignment = Alignment.Center,
          ) {
            // The text color switches on the same selected flag as the background.
            Text(
              text = item.label,
              fontSize = 13.sp,
              fontWeight = FontWeight.ExtraBold,
              color = if (selected) Color.Black else Color(0xFFE2E8F0),
            )
          }
        
    }
}
