/*
 * Sorts channel stats by viewersNow, highest first; equal counts compare as ties.
 */
package com.example.data

import kotlin.Comparator

internal class ViewersNowDescendingComparator : Comparator<ChannelWatchStat> {
    override fun compare(a: ChannelWatchStat, b: ChannelWatchStat): Int {
        return compareValues(b.viewersNow, a.viewersNow)
    }
}
