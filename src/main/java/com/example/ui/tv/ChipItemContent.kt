/*
 * Renders one suggested voice phrase as a round, focusable chip in a lazy list, taking the phrase
 * from items by index. The chip is highlighted when the current query equals the phrase, ignoring
 * case. Activating it runs a ShowVoiceResultsAction built from the shared query, callback and
 * status states.
 */
package com.example.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import com.example.ui.theme.NeliMagenta

internal class ChipItemContent(
    private val items: List<String>,
    private val query: MutableState<String>,
    private val onQueryChanged: (String) -> Unit,
    private val voiceStatusMessage: MutableState<String>
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val phrase = items[index]
        // The match ignores case, so a query of "news" marks the chip for "News" as selected.
        val selected = query.value.equals(phrase, ignoreCase = true)
        // The action is remembered per query state, callback and phrase, so recomposition reuses
        // it; voiceStatusMessage is not a key, so a new status state alone does not rebuild it.
        val action = remember(query, onQueryChanged, phrase) {
            ShowVoiceResultsAction(
                phrase = phrase,
                onQueryChanged = onQueryChanged,
                query = query,
                voiceStatusMessage = voiceStatusMessage
            )
        }
        // Selected chips get a translucent magenta fill and a solid magenta border, and the rest
        // get fixed dark colours. The test tag lowercases the phrase and swaps spaces for
        // underscores, so "Live Sports" becomes tv_voice_chip_live_sports.
        Box(
            modifier = Modifier
                .tvGeminiFocusable(
                    shape = CircleShape,
                    focusedScale = 1.08f,
                    borderWidth = 2.dp,
                    onClick = action
                )
                .clip(CircleShape)
                .background(if (selected) NeliMagenta.copy(alpha = 0.35f) else Color(0xFF14192B))
                .border(
                    width = 1.dp,
                    color = if (selected) NeliMagenta else Color(0xFF2D3748),
                    shape = CircleShape
                )
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("tv_voice_chip_${phrase.lowercase().replace(" ", "_")}"),
            contentAlignment = Alignment.Center
        ) {
            // The label shows the phrase wrapped in literal double quotes.
            Text(
                text = "\"$phrase\"",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
