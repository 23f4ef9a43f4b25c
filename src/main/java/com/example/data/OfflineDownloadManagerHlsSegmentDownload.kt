/*
 * Downloads one HLS media segment under a shared concurrency limit and adds its result to counters
 * shared by all segment coroutines of the same bundle. A segment file that already exists with
 * data is reused instead of fetched again. Progress reports are throttled and serialized through
 * the mutex, which guards the shared percentage and timestamp refs.
 */
package com.example.data

import android.content.Context
import com.example.data.local.DownloadedItemEntity
import com.example.data.local.NeliMediaDao
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal suspend fun OfflineDownloadManager.downloadHlsSegmentInternal(
    scope: CoroutineScope,
    semaphore: Semaphore,
    bundleDir: File,
    task: OfflineDownloadManager.HlsPlaylistEntry.MediaSegmentTask,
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
) {
    semaphore.withPermit {
            if (!scope.isActive) throw CancellationException()
            val segLocalFile = File(bundleDir, task.localSegName)
            var segWritten = 0L
            
            // A non-empty file from an earlier run counts as done, and its size is added to the
            // byte total as if it had just been downloaded.
            if (segLocalFile.exists() && segLocalFile.length() > 0L) {
                segWritten = segLocalFile.length()
            } else {
                segWritten = downloadBinarySegmentWithRetry(task.absSegUrl, segLocalFile)
            }
            
            if (segWritten > 0L && segLocalFile.exists() && segLocalFile.length() > 0L) {
                val finished = completedSegmentsAtomic.incrementAndGet()
                val totalBytes = totalBytesAtomic.addAndGet(segWritten)
                succeededSegmentIndices.add(task.segmentIndex)
                
                // The percentage is scaled to 99 and floored at 1, so this method never reports
                // 100. For example, 3 of 200 segments gives 297/200 = 1. maxOf prevents division
                // by zero when the total is 0.
                val percentage = (finished * 99) / maxOf(totalSegmentCount, 1)
                val clipped = percentage.coerceIn(1, 99)
                
                val now = System.currentTimeMillis()
                // This unlocked pre-check reports only when the percentage rose, or when at least
                // 600 ms passed since the last report and some bytes were written.
                val isSignificantChange = (clipped > lastReportedPct.element) || ((now - lastReportTimeMs.element) >= 600L && totalBytes > 0)
                if (isSignificantChange) {
                    progressMutex.withLock {
                        // Re-check under the lock, another segment may have reported meanwhile
                        val nowLocked = System.currentTimeMillis()
                        if ((clipped > lastReportedPct.element) || ((nowLocked - lastReportTimeMs.element) >= 600L && totalBytes > 0)) {
                            // maxOf keeps the reported percentage from moving backwards when a
                            // segment holding an older count wins the lock later.
                            lastReportedPct.element = maxOf(lastReportedPct.element, clipped)
                            lastReportTimeMs.element = nowLocked
                            
                            // The total size is extrapolated from the average bytes per segment.
                            // For example, 50 MB over 10 of 40 segments gives 200 MB.
                            val estimatedTotal = if (finished > 0 && totalBytes > 0L) {
                                totalBytes * totalSegmentCount / finished
                            } else 0L
                            
                            reportProgressUpdate(appContext, dao, initialEntity, "", lastReportedPct.element, totalBytes, estimatedTotal)
                        }
                    }
                }
            }
    }
}
