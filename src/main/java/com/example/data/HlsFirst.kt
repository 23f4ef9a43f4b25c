/*
 * Uses the wrapped comparator first. Only its ties fall back to placing hls-format sources ahead
 * of the others.
 */
package com.example.data

import com.example.model.PlaybackSourceOption

import kotlin.comparisons.compareValues

class HlsFirst(private val thenBy: Comparator<PlaybackSourceOption>) : Comparator<PlaybackSourceOption> {
    override fun compare(a: PlaybackSourceOption, b: PlaybackSourceOption): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.format == "hls", a.format == "hls")
    }
}
