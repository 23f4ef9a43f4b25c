/*
 * Immutable snapshot of the dictation screen. The defaults describe an idle, offline-only session
 * with auto-copy on, the CLEAN_FLOW preset, US English and empty history.
 */
package com.example.ai

/**
 * Replace it with copy() when a field changes, since every field is read-only.
 */
data class NeliDictationUiState(
    val isRecording: Boolean = false,
    val rmsDb: Float = 0f,
    val partialText: String = "",
    val rawTranscript: String = "",
    val cleanedText: String = "",
    val wordCount: Int = 0,
    val estimatedWpm: Int = 0,
    val removedFillersCount: Int = 0,
    val privacyOfflineOnly: Boolean = true,
    val autoCopyEnabled: Boolean = true,
    val stylePreset: DictationStylePreset = DictationStylePreset.CLEAN_FLOW,
    val languageTag: String = "en-US",
    val statusMessage: String = "Tap the mic to dictate cleanly at 200+ WPM.",
    val recentHistory: List<NeliDictationHistoryItem> = emptyList()
)

/**
 * One saved dictation. createdAt is epoch milliseconds and also serves as the id, since two saves
 * never share a millisecond on one device in practice.
 */
data class NeliDictationHistoryItem(
    val id: Long,
    val text: String,
    val createdAt: Long,
    val wordCount: Int,
    val languageTag: String
)
