/*
 * Re-emits each upstream download list as the set of ids whose files finished downloading, one
 * emission per upstream list.
 */
package com.example.ui

import com.example.data.local.DownloadedItemEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps completed offline downloads to the set of their ids. */
class DownloadedIdsFlow(
    private val upstream: Flow<List<DownloadedItemEntity>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // A row counts only when its status is exactly COMPLETED and its path is non-blank;
        // duplicate ids collapse, and an empty list emits an empty set.
        upstream.collect { downloads ->
            collector.emit(
                downloads
                    .filter { it.downloadStatus == "COMPLETED" && it.localFilePath.isNotBlank() }
                    .map { it.id }
                    .toSet()
            )
        }
    }
}
