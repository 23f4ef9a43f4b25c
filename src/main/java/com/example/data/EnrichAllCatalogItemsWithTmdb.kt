/*
 * Enriches every catalog item with TMDB data in groups of four, each item on its own IO coroutine,
 * and waits for the whole group before starting the next. Items that changed are written back one
 * at a time, and for series the stored episodes are enriched against the enriched series. Any
 * exception ends the pass silently and keeps the updates already written.
 */
package com.example.data

import com.example.model.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * TMDB enrichment automático do catálogo.
 *
 * Enriquece com dados TMDB cada [MediaContent] do catálogo e, para séries,
 * também os episódios locais da série. Só entra em ação quando há api key TMDB não vazia.
 */
internal suspend fun CoroutineScope.enrichAllCatalogItemsWithTmdb() {
    try {
        val key = TmdbRepository.resolveTmdbApiKey()
        if (key.isBlank()) return  // sem api key, não tem o que enriquecer
        // The catalog is read once, so items added during the pass are not visited.
        val catalog = MediaContentRepository._mediaCatalog.value.toList()
        // Concorrência limitada: 4 enrichments paralelos por lote.
        catalog.chunked(4).forEach { chunk ->
            chunk.map { item ->
                async(Dispatchers.IO) {
                    val enriched = TmdbRepository.enrichMediaContent(item)
                    // The equality check skips the write when TMDB added nothing to the item.
                    if (enriched != item) {
                        MediaContentRepository.updateSingleEnrichedMedia(enriched)
                    }
                    // Episódios: enriquece os episódios locais, se houver.
                    if (enriched.isSeries) {
                        val eps = MediaContentRepository.getEpisodesForSeries(enriched.id)
                        if (eps.isNotEmpty()) {
                            val enrichedEps = TmdbRepository.enrichSeriesEpisodes(enriched, eps)
                            MediaContentRepository.updateSeriesEpisodes(enriched.id, enrichedEps)
                        }
                    }
                }
            }.forEach { it.await() }
        }
    } catch (_: Exception) {
        // Best-effort: falhas são ignoradas.
    }
}
