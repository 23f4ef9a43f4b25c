/*
 * Orders direct-playable sources first. The swapped arguments make true sort ahead of false.
 */
package com.example.data

import com.example.model.PlaybackSourceOption

import kotlin.comparisons.compareValues

class DirectPlayableFirst : Comparator<PlaybackSourceOption> {
    override fun compare(a: PlaybackSourceOption, b: PlaybackSourceOption): Int {
        return compareValues(b.isDirectPlayable, a.isDirectPlayable)
    }
}
