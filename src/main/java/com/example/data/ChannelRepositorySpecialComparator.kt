/*
 * Sorts live channels by priorityTier descending; equal tiers compare as equal.
 */
package com.example.data

import com.example.model.LiveChannel
import java.util.Comparator
import kotlin.comparisons.compareValues

class ChannelRepositorySpecialComparator<T> : Comparator<LiveChannel> { override fun compare(a: LiveChannel, b: LiveChannel): Int = compareValues(b.priorityTier, a.priorityTier) }
