/*
 * Loads the category list, serving the cache while it is under 30 minutes old unless a refresh is
 * forced, and otherwise fetching the first list page through fetchWithFailover. A non-empty
 * result, minus adult-excluded and "sports_vod" categories, replaces the cache and is published to
 * _categories and the sync status.
 */
package com.example.data

import com.example.model.HongniuCategory
import com.example.model.HongniuSyncStatus
import kotlin.math.max

// ============================================================================
// Catalog Data Retrieval
// ============================================================================

internal suspend fun fetchCategories(forceRefresh: Boolean): List<HongniuCategory> {
    val now = System.currentTimeMillis()
    // If we have them cached for less than 30m, return cached
    if (!forceRefresh && HongniuApiService.cachedCategories.isNotEmpty() && (now - HongniuApiService.cachedCategoriesAtMs) < 30 * 60 * 1000) {
        return HongniuApiService.cachedCategories
    }
    
    val params = mapOf("ac" to "list", "pg" to "1")
    val page = HongniuApiService.fetchWithFailover(params, "categories_list", forceRefresh)
    // If the fetch returns no categories, the old cache and its timestamp stay as they were and
    // the old list is returned.
    if (page.categories.isNotEmpty()) {
        HongniuApiService.cachedCategories = page.categories.filter {
            !it.isAdultExcluded && it.contentType != "sports_vod"
        }
        HongniuApiService.cachedCategoriesAtMs = System.currentTimeMillis()
        HongniuApiService._categories.value = HongniuApiService.cachedCategories
        HongniuApiService._syncStatus.value = HongniuApiService._syncStatus.value.copy(
            categoriesCount = HongniuApiService.cachedCategories.size,
            totalProviderCatalogCount = max(HongniuApiService._syncStatus.value.totalProviderCatalogCount, page.totalRecords)
        )
    }
    return HongniuApiService.cachedCategories
}
