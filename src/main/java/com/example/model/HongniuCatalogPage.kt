/*
 * Catalog page result carrying accepted items, episodes per series, paging counters, rejection
 * counts, source and error.
 */
package com.example.model

data class HongniuCatalogPage(
    val items: List<MediaContent>,
    val episodesBySeriesId: Map<String, List<EpisodeItem>> = emptyMap(),
    val categories: List<HongniuCategory> = emptyList(),
    val page: Int = 1,
    val pageCount: Int = 1,
    val pageSize: Int = 20,
    val totalRecords: Int = 0,
    val rawReceivedCount: Int = 0,
    val rejectedCount: Int = 0,
    val rejectedReasons: Map<String, Int> = emptyMap(),
    val sourceEndpoint: String = "",
    val fromCache: Boolean = false,
    val errorMessage: String = ""
) {
    /**
     * Page 2 of 5 with no items and rawReceivedCount 0 reports false, so paging stops on empty
     * responses.
     */
    val hasMorePages: Boolean
        get() = page < pageCount && (items.isNotEmpty() || rawReceivedCount > 0)
}
