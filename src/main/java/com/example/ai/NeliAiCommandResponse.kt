package com.example.ai

/**
 * Response produced by the assistant for a single command.
 */
data class NeliAiCommandResponse(
    val intent: String,
    val confidence: Float,
    val replyText: String,
    val replySpeech: String,
    val sourceLabel: String,
    val action: NeliAiAction = NeliAiAction.None,
    val cards: List<NeliAiCardItem> = emptyList(),
    val quickReplies: List<String> = emptyList(),
    val expectsFollowUp: Boolean = false,
    val isHelpPrompt: Boolean = false
)
