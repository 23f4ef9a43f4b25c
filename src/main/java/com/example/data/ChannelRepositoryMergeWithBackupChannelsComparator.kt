/*
 * Orders live channels by priorityTier, highest first; equal tiers compare equal, keeping stable
 * order.
 */
package com.example.data

import com.example.model.LiveChannel
import java.util.Comparator
import kotlin.comparisons.compareValues

class ChannelRepositoryMergeWithBackupChannelsComparator<T> : Comparator<LiveChannel> { override fun compare(a: LiveChannel, b: LiveChannel): Int = compareValues(b.priorityTier, a.priorityTier) }
