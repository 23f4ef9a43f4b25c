/*
 * Sorts channel-score pairs using the supplied comparator first and uses the channel's
 * priorityTier only to break ties.
 */
package com.example.ai

import com.example.model.LiveChannel

class ChannelPriorityTierComparator<T>(private val primary: Comparator<Pair<LiveChannel, Int>>) : Comparator<Pair<LiveChannel, Int>> {
    override fun compare(a: Pair<LiveChannel, Int>, b: Pair<LiveChannel, Int>): Int {
        val scoreComparison = primary.compare(a, b)
        if (scoreComparison != 0) return scoreComparison
        // The arguments are swapped so that a higher priorityTier sorts first, and equal tiers
        // return 0.
        return compareValues(b.first.priorityTier, a.first.priorityTier)
    }
}
