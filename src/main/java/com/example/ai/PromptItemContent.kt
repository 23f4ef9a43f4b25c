/*
 * Draws one suggested prompt of a lazy list as a circular-shaped, single-line chip, and activating
 * it sends the prompt text through onSendCommand. The list index picks the prompt, so indexes must
 * fall inside items.
 */
package com.example.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.tv.tvGeminiFocusable

internal class PromptItemContent(
    private val items: List<String>,
    private val onSendCommand: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val prompt = items[index]
        Box(
            modifier = androidx.compose.ui.Modifier
                .tvGeminiFocusable(CircleShape, 1.07f, 1.5.dp, { onSendCommand(prompt) })
                .clip(CircleShape)
                .background(Color(0xFF131B36))
                .border(1.dp, Color(0x4400E5FF), CircleShape)
                .clickable { onSendCommand(prompt) }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = prompt,
                color = Color(0xFFDCE9FF),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}
