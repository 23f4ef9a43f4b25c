/*
 * Runs on the IO dispatcher and returns at the first source with a result; web and search hits
 * pass through ensureMediaInCatalog before being returned.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a deep-link token to a playable item: first through the web API, then the local
 * catalog, and finally a remote search on the token turned into words.
 */
internal suspend fun resolveWatchItem(token: String, preferredWebOrigin: String): ResolvedDeepLinkItem? =
    withContext<ResolvedDeepLinkItem?>(Dispatchers.IO) {
        val normalized = token.trim()
        // Whitespace-only tokens return null before any network call.
        if (normalized.isBlank()) return@withContext null

        NeliDeepLinkManager.fetchCatalogItemFromWebApi(normalized, preferredWebOrigin)?.let { web ->
            val media = MediaContentRepository.ensureMediaInCatalog(web.media)
            if (web.episodes.isNotEmpty()) MediaContentRepository.ensureEpisodesInCatalog(web.episodes)
            return@withContext web.copy(media = media)
        }

        val localMedia = NeliDeepLinkManager.findLocalMediaByToken(normalized)
        if (localMedia != null) {
            val episodes = MediaContentRepository.getEpisodesForSeries(localMedia.id)
            return@withContext ResolvedDeepLinkItem(media = localMedia, episodes = episodes)
        }

        // For example "my-show_2" becomes "my show 2".
        val searchQuery = normalized.replace("-", " ").replace("_", " ").trim()
        // Queries under three characters or made only of digits skip the search and fall through
        // to null.
        if (searchQuery.length >= 3 && !searchQuery.all { it.isDigit() }) {
            // A thrown search error is treated like no hit and returns null.
            val searchHit = runCatching { MediaContentRepository.searchHongniuRemote(searchQuery).items.firstOrNull() }
                .getOrNull()
                ?: return@withContext null
            val ensured = MediaContentRepository.ensureMediaInCatalog(searchHit)
            val hydrated = runCatching { MediaContentRepository.hydrateHongniuDetailIfNeeded(ensured) }.getOrNull()
            // If hydration throws or gives null, the catalog media is kept and its episodes are
            // read from the repository by id.
            return@withContext (hydrated?.first ?: ensured).let { media ->
                val episodes = hydrated?.second ?: MediaContentRepository.getEpisodesForSeries(media.id)
                ResolvedDeepLinkItem(media = media, episodes = episodes)
            }
        }

        null
    }
