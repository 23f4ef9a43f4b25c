/*
 * Applies the wrapped comparator first, then breaks its ties by placing sources named hnm3u8, in
 * any letter case, ahead of the rest.
 */
package com.example.data

import com.example.model.PlaybackSourceOption

import kotlin.comparisons.compareValues

class Hnm3u8First(private val thenBy: Comparator<PlaybackSourceOption>) : Comparator<PlaybackSourceOption> {
    override fun compare(a: PlaybackSourceOption, b: PlaybackSourceOption): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // Passing b before a puts true first.
        return compareValues(
            b.sourceName.equals("hnm3u8", ignoreCase = true),
            a.sourceName.equals("hnm3u8", ignoreCase = true)
        )
    }
}
