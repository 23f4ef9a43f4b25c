/*
 * Fans out HLS media segment downloads, one IO-dispatched coroutine per segment task, and suspends
 * until all of them finish. Every coroutine gets the same semaphore, atomic counters,
 * success-index set, progress refs and mutex, so throttling and progress reporting are shared
 * state coordinated inside downloadHlsSegmentTask.
 */
package com.example.data

import android.content.Context

import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliMediaDao

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

/**
 * Returns the task results in the same order as segmentTasks, because awaitAll keeps the order of
 * the deferreds; if any task fails, awaitAll throws.
 */
internal suspend fun awaitHlsSegmentDownloads(
    scope: CoroutineScope,
    segmentTasks: List<OfflineDownloadManager.HlsPlaylistEntry.MediaSegmentTask>,
    semaphore: Semaphore,
    bundleDir: File,
    completedSegmentsAtomic: AtomicInteger,
    totalBytesAtomic: AtomicLong,
    succeededSegmentIndices: ConcurrentHashMap.KeySetView<Int, Boolean>,
    totalSegmentCount: Int,
    lastReportedPct: Ref.IntRef,
    lastReportTimeMs: Ref.LongRef,
    progressMutex: Mutex,
    appContext: Context,
    dao: NeliMediaDao,
    initialEntity: DownloadedItemEntity
) = segmentTasks.map { task ->
    scope.async(Dispatchers.IO) {
        // All tasks are launched at once, so any limit on concurrent transfers comes from the
        // shared semaphore.
        downloadHlsSegmentTask(
            semaphore = semaphore,
            bundleDir = bundleDir,
            task = task,
            completedSegmentsAtomic = completedSegmentsAtomic,
            totalBytesAtomic = totalBytesAtomic,
            succeededSegmentIndices = succeededSegmentIndices,
            totalSegmentCount = totalSegmentCount,
            lastReportedPct = lastReportedPct,
            lastReportTimeMs = lastReportTimeMs,
            progressMutex = progressMutex,
            appContext = appContext,
            dao = dao,
            initialEntity = initialEntity
        )
    }
}.awaitAll()
