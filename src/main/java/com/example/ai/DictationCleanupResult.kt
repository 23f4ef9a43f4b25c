/*
 * Holds raw and cleaned dictation text with word, speed and filler-removal counts.
 */
package com.example.ai

data class DictationCleanupResult(
    val rawText: String,
    val cleanedText: String,
    val wordCount: Int,
    val estimatedWpm: Int,
    val removedFillersCount: Int,
)
