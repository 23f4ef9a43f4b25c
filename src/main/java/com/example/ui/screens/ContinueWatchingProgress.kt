/*
 * Turns the entry's percent into a fraction clamped to 0.05–1, so 2 percent gives 0.05.
 */
package com.example.ui.screens

import com.example.data.ContinueWatchingEntry

internal class ContinueWatchingProgress(private val entry: ContinueWatchingEntry) : () -> Float {
    override fun invoke(): Float = (entry.progressPercent / 100f).coerceIn(0.05f, 1f)
}
