/*
 * Every 90 seconds, forever, this pulls recent updates and translates CJK catalog titles only when
 * something was pulled.
 */
package com.example.data

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun startContinuousAutoPull(appCtx: Context) {
    while (true) {
        delay(90_000)
        try {
            // A failed result counts as zero pulled items, and exceptions are swallowed so the
            // loop keeps running.
            val pulled = MediaContentRepository.syncHongniuRecentUpdates(2).getOrNull() ?: 0
            if (pulled > 0) {
                MediaContentRepository.translateCatalogCjkTitlesToEnglish(appCtx)
            }
        } catch (_: Exception) {
        }
    }
}
