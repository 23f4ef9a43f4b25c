/*
 * Orders score pairs highest score first and ignores the first element.
 */
package com.example.ai

class ChannelMatchScoreComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
        compareValues(b.second, a.second)
}
