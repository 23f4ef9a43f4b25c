/*
 * Sorts live channels by priorityTier descending, so higher tiers come first; ties return zero.
 */
package com.example.data

import com.example.model.LiveChannel
import java.util.Comparator
import kotlin.comparisons.compareValues

class ChannelRepositoryGetPrioritizedAllChannelsComparator<T> : Comparator<LiveChannel> { override fun compare(a: LiveChannel, b: LiveChannel): Int = compareValues(b.priorityTier, a.priorityTier) }
