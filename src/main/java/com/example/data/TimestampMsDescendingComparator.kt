/*
 * Sorts transaction records by timestampMs, largest first.
 */
package com.example.data

import kotlin.Comparator

// comparator: timestampMs descending (newest first)
internal class TimestampMsDescendingComparator : Comparator<HarakaPayTransactionRecord> {
    override fun compare(a: HarakaPayTransactionRecord, b: HarakaPayTransactionRecord): Int {
        // Passing b before a reverses the natural order, so 200 sorts ahead of 100.
        return compareValues(b.timestampMs, a.timestampMs)
    }
}
