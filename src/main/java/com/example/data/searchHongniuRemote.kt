/*
 * Runs the direct search and the zh search concurrently, then merges their items and episode maps.
 * The merged items have their titles translated, are passed to the provider-record merge and are
 * recorded in page metrics. Each result is then swapped for the matching entry already in the
 * saved catalog, so callers get catalog instances.
 */
package com.example.data

import com.example.model.HongniuCatalogPage
import com.example.model.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun CoroutineScope.searchHongniuRemote(keyword: String, page: Int): HongniuCatalogPage = coroutineScope {
    val normalized = keyword.trim()
    val directDeferred = async { MediaContentRepository.searchHongniuDirectDeferred(normalized, page) }
    val zhDeferred = async { MediaContentRepository.searchHongniuZhDeferred(normalized) }
    val m3uBanner = directDeferred.await()
    val zhPage = zhDeferred.await()
    // Items are deduplicated by providerId, or by id when providerId is blank. Direct results come
    // first, so their copy wins on a clash.
    val allItems = (m3uBanner.items + (zhPage?.items.orEmpty())).distinctBy { it.providerId.ifBlank { it.id } }
    // When a series id is in both maps, the zh episodes replace the direct ones because they are
    // put second.
    val mergedEpisodes = buildMap {
        putAll(m3uBanner.episodesBySeriesId)
        zhPage?.episodesBySeriesId?.let { putAll(it) }
    }
    // When both searches find nothing, the direct page is returned as is, without translation or
    // metrics.
    if (allItems.isEmpty()) return@coroutineScope m3uBanner
    val translated = MediaContentRepository.translateItemListTitlesToEnglish(allItems)
    val safeMergeCount = MediaContentRepository.mergeProviderRecordsSafely(translated, mergedEpisodes)
    val pageResult = m3uBanner.copy(items = translated, episodesBySeriesId = mergedEpisodes)
    MediaContentRepository.recordPageMetricsLocked(pageResult, safeMergeCount, "search")
    val savedCatalog = MediaContentRepository._mediaCatalog.value
    // Provider keys have the form "name:id" and skip blank providerIds, so the empty key built for
    // such items never matches.
    val byProvider = savedCatalog.filter { it.providerId.isNotBlank() }.associateBy { "${it.providerName}:${it.providerId}" }
    val byId = savedCatalog.associateBy { it.id }
    val synced = translated.map { item ->
        val providerKey = if (item.providerId.isNotBlank()) "${item.providerName}:${item.providerId}" else ""
        // The lookup tries the provider key, then the id, and only then adds the item to the
        // catalog.
        byProvider[providerKey]
            ?: byId[item.id]
            ?: MediaContentRepository.ensureMediaInCatalog(item)
    }.distinctBy { it.id }
    pageResult.copy(items = synced)
}
