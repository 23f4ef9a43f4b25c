/*
 * Takes one snapshot of every download from the DAO's flow, and falls back to an empty list on any
 * failure other than cancellation.
 */
package com.example.ai

import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliMediaDao
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

suspend fun loadDownloadedEntities(dao: NeliMediaDao): List<DownloadedItemEntity> = try {
    dao.getAllDownloads().first()
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) { emptyList() }
