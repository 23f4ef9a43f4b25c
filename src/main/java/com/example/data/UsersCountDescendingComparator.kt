/*
 * Sorts device brand stats by usersCount, highest first, so 50 comes before 12.
 */
package com.example.data

import kotlin.Comparator

internal class UsersCountDescendingComparator : Comparator<DeviceBrandStat> {
    override fun compare(a: DeviceBrandStat, b: DeviceBrandStat): Int {
        return compareValues(b.usersCount, a.usersCount)
    }
}
