/*
 * Loads one hongniu catalog page on the IO dispatcher, translates its item titles to English, and
 * merges the items and their episodes into the repository. It records page metrics and returns the
 * page with the translated items.
 */
package com.example.data

import com.example.model.HongniuCatalogPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadHongniuCategoryPage(typeId: Int?, page: Int, pageSize: Int): HongniuCatalogPage =
    withContext(Dispatchers.IO) {
        HongniuApiService.fetchCatalogPage(typeId, page, pageSize)
            .let { page ->
                if (page.items.isEmpty()) {
                    page
                } else {
                    val localizedItems = MediaContentRepository.translateItemListTitlesToEnglish(page.items)
                    val counts = MediaContentRepository.mergeProviderRecordsSafely(localizedItems, page.episodesBySeriesId)
                    MediaContentRepository.recordPageMetricsLocked(page, counts, if (typeId != null) "category" else "all")
                    page.copy(items = localizedItems)
                }
            }
    }
