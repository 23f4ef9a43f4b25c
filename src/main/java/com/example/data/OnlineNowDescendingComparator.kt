/*
 * Sorts location stats by onlineNow, highest first, by swapping the compareValues arguments.
 */
package com.example.data

import kotlin.Comparator

internal class OnlineNowDescendingComparator : Comparator<TanzaniaLocationStat> {
    override fun compare(a: TanzaniaLocationStat, b: TanzaniaLocationStat): Int {
        return compareValues(b.onlineNow, a.onlineNow)
    }
}
