/*
 * Converts each emitted watchlist list into an id set, one emission per upstream emission, with no
 * filtering.
 */
package com.example.ui

import com.example.data.local.WatchlistItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps persisted watchlist rows to the set of their ids. */
class WatchlistIdsFlow(
    private val upstream: Flow<List<WatchlistItemEntity>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Duplicate ids collapse to one entry, and an empty list yields an empty set.
        upstream.collect { items ->
            collector.emit(items.map { it.id }.toSet())
        }
    }
}
