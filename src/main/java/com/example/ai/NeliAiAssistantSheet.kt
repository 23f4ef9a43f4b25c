/*
 * Chat pieces of the assistant sheet: one message with its bubble, a row of channel or movie cards
 * and the follow-up prompts, and the card itself. The rows are drawn by the sheet's item contents
 * (MessageItemContent, NeliAiCardItemContent, PromptItemContent).
 */
package com.example.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** One line of the chat; assistant lines may carry cards and follow-up prompts. */
data class NeliAiMessage(
    val text: String,
    val isFromUser: Boolean,
    val cards: List<NeliAiCardItem> = emptyList(),
    val quickReplies: List<String> = emptyList()
)

@Composable
fun NeliAiMessageBubble(
    message: NeliAiMessage,
    onCardSelected: (NeliAiCardItem) -> Unit,
    onSendCommand: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (message.isFromUser) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (message.isFromUser) Color(0xFF2B3A67) else Color(0xFF131B36))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(message.text, color = Color.White, fontSize = 13.sp)
        }
        if (message.cards.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The card row content is compiled with an explicit composer, so it is handed to
                // the lazy row as the composable item lambda it stands for.
                @Suppress("UNCHECKED_CAST")
                items(
                    message.cards.size,
                    NeliAiCardKey({ (it as NeliAiCardItem).id }, message.cards) as (Int) -> Any,
                    NeliAiCardContentType(NeliAiCardNullKey, message.cards),
                    NeliAiCardItemContent(message.cards, onCardSelected) as @Composable LazyItemScope.(Int) -> Unit
                )
            }
        }
        if (message.quickReplies.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Called as a member, as in the setup screen's prompt row. The null key function
                // leaves each reply keyed by its position.
                val chip = PromptItemContent(message.quickReplies, onSendCommand)
                @Suppress("UNCHECKED_CAST")
                items(
                    message.quickReplies.size,
                    NeliAiQuickReplyKey(NeliAiQuickReplyNullKey, message.quickReplies) as (Int) -> Any,
                    NeliAiQuickReplyContentType(NeliAiQuickReplyNullKey, message.quickReplies)
                ) { index -> chip(this, index) }
            }
        }
    }
}

/**
 * The card of one channel or movie: poster, badge, title and subtitle. NeliAiCardItemContent
 * calls it with its own composer, so the body runs as a composable lambda on that composer.
 */
fun NeliAiActionMediaCard(item: NeliAiCardItem, onClick: () -> Unit, composer: Composer, changed: Int) {
    val body: @Composable () -> Unit = { NeliAiActionMediaCardBody(item, onClick) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit)(composer, changed)
}

@Composable
private fun NeliAiActionMediaCardBody(item: NeliAiCardItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(132.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF131B36))
            .clickable(onClick = onClick)
            .padding(6.dp)
    ) {
        Box {
            AsyncImage(
                model = item.imageUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            )
            Text(
                text = item.badge,
                color = Color.Black,
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .padding(4.dp)
                    .background(Color(0xFF00E5FF), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp)
            )
        }
        Text(item.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.subtitle, color = Color(0xFF94A3B8), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
