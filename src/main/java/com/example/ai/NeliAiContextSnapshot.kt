package com.example.ai

import com.example.model.LiveChannel
import com.example.model.MediaContent

/**
 * Snapshot of the current app state for the assistant.
 */
data class NeliAiContextSnapshot(
    val liveChannels: List<LiveChannel>,
    val mediaCatalog: List<MediaContent>,
    val activePlayerChannel: LiveChannel? = null,
    val isSmartTv: Boolean = false,
    val isPremiumActive: Boolean = false,
    val userName: String = "",
    val hourOfDay24: Int = 12,
    val isOnline: Boolean = true,
    val isOutsideApp: Boolean = false,
    val downloadedMediaIds: Set<String> = emptySet(),
    val downloadedItems: List<NeliAiDownloadedItem> = emptyList(),
    val watchedWithin30DaysIds: Set<String> = emptySet(),
    val isChannelLockedCheck: (LiveChannel) -> Boolean = { false }
)
