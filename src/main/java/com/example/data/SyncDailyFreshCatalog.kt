/*
 * Runs a catalog sync at most once per 24 hours unless forced, adding up the items added by two
 * repository syncs; if either sync fails, it counts as zero. The sync time is saved only when
 * something was added or provider entries are already cached, and then the cached catalog goes to
 * the notification scheduler.
 */
package com.example.data

import android.content.Context
import com.example.notifications.NeliNotificationScheduler
import java.util.concurrent.TimeUnit

internal suspend fun syncDailyFreshCatalog(
    context: Context,
    force: Boolean
): Int {
    val appCtx = context.applicationContext
    val prefs = appCtx.getSharedPreferences("neli_daily_catalog_prefs", Context.MODE_PRIVATE)
    val lastSyncMs = prefs.getLong("last_daily_sync_epoch_ms", 0L)
    val now = System.currentTimeMillis()
    // A stored 0 means no sync yet, so the sync always runs; for example, a sync 23 hours ago
    // without force returns 0.
    if (!force && lastSyncMs > 0 && now - lastSyncMs < TimeUnit.HOURS.toMillis(24)) {
        return 0
    }
    var added = 0
    added += runCatching { MediaContentRepository.syncHongniuRecentUpdates(24).getOrThrow() }.getOrDefault(0)
    added += runCatching { MediaContentRepository.syncMoreHongniuPages(3, 100).getOrThrow() }
        .getOrDefault(0)
    // Nothing new and no provider entries cached: keep the old sync time so the next run retries.
    if (added <= 0 && MediaContentRepository._mediaCatalog.value.none { it.providerName == "hongniu" }) {
        return added
    }
    prefs.edit().putLong("last_daily_sync_epoch_ms", now).apply()
    runCatching {
        NeliNotificationScheduler.notifyNewCatalogReleases(
            appCtx,
            MediaContentRepository._mediaCatalog.value
        )
    }
    return added
}
