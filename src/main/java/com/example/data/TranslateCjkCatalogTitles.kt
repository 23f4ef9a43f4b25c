/*
 * Translates catalog titles and synopses that contain CJK text into English by rewriting
 * MediaContentRepository._mediaCatalog.value, limited to targetIds when that set is non-null.
 * Cached English fields are applied first, then titles are translated in concurrent batches, then
 * synopses. Each round re-reads the current catalog before writing, so updates pile up across
 * rounds.
 */
package com.example.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.translateCjkCatalogTitles(
    context: Context?,
    targetIds: Set<String>?,
) {
    try {
        // The persistent cache is set up before the cached fields are applied on the next line,
        // and only when a context exists.
        context?.let { TitleTranslationService.initPersistentCache(it) }
        MediaContentRepository._mediaCatalog.value =
            MediaContentRepository._mediaCatalog.value.map { MediaContentRepository.applyCachedEnglishFields(it) }
        val translateList = MediaContentRepository._mediaCatalog.value.filter { item ->
            (targetIds == null || item.id in targetIds) && TitleTranslationService.containsCjk(item.title)
        }
        val batchSizes = 12
        val concurrentBatches = 3
        // Each group holds up to 36 titles split into three batches of twelve; for example, 80
        // titles give groups of 36, 36 and 8, and the last group runs a single batch.
        for (group in translateList.chunked(batchSizes * concurrentBatches)) {
            val jobs = group.chunked(batchSizes).map { batch ->
                async(Dispatchers.IO) {
                    TitleTranslationService.translateTitlesBatchToEnglish(batch.map { it.title }.distinct(), context)
                }
            }
            val translations = buildMap {
                // If two batches return the same key, the later batch's value wins.
                for (j in jobs) putAll(j.await())
            }
            if (translations.isNotEmpty()) {
                MediaContentRepository._mediaCatalog.value = MediaContentRepository._mediaCatalog.value.map { item ->
                    val en = translations[item.title.trim()]
                    if (!en.isNullOrBlank() && !TitleTranslationService.containsCjk(en)) {
                        item.copy(
                            title = en,
                            originalTitle = item.originalTitle.ifBlank { item.title },
                        )
                    } else {
                        item
                    }
                }
            }
        }
        // Synopses are translated for at most nine groups of this size.
        val synOk = 5
        val synSlice = MediaContentRepository._mediaCatalog.value.filter { item ->
            (targetIds == null || item.id in targetIds) &&
                item.synopsis.isNotBlank() &&
                TitleTranslationService.containsCjk(item.synopsis)
        }.take(9 * synOk)
        for (group in synSlice.chunked(synOk)) {
            val jobs = group.map { row ->
                async(Dispatchers.IO) {
                    val en = TitleTranslationService.translateSynopsisToEnglish(row.synopsis, context)
                    // Rejected translations become null and are dropped when the updates map is
                    // built.
                    if (en.isNotBlank() && !TitleTranslationService.containsCjk(en)) row.id to en else null
                }
            }
            val updates = jobs.mapNotNull { it.await() }.toMap()
            if (updates.isNotEmpty()) {
                MediaContentRepository._mediaCatalog.value = MediaContentRepository._mediaCatalog.value.map { item ->
                    updates[item.id]?.let { item.copy(synopsis = it) } ?: item
                }
            }
        }
    } catch (e: Exception) {
        // Failures are ignored; the catalog keeps whatever was translated so far.
    }
}
