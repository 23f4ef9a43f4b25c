/*
 * Compares live channels by descending priorityTier, placing higher tiers first; equal tiers yield
 * zero.
 */
package com.example.data

import com.example.model.LiveChannel
import java.util.Comparator
import kotlin.comparisons.compareValues

class ChannelRepositoryMergeFirebaseChannelsWithAzamPriorityComparator<T> : Comparator<LiveChannel> { override fun compare(a: LiveChannel, b: LiveChannel): Int = compareValues(b.priorityTier, a.priorityTier) }
