/*
 * Runs the repository's daily fresh-catalog sync with false as its second argument and discards
 * any failure it throws.
 */
package com.example.notifications

import android.content.Context

import com.example.data.MediaContentRepository

internal suspend fun syncCatalogQuietly(appContext: Context?) {
    // Any failure, including a missing context, is ignored.
    runCatching {
        MediaContentRepository.syncDailyFreshCatalog(appContext!!, false)
    }
}
