/*
 * Builds the paged Android catalog URL, fetches its JSON on the IO dispatcher and parses it into
 * media, returning an empty list when the fetch yields null.
 */
package com.example.data

import com.example.model.MediaContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchAndroidCatalogPage(page: Int, limit: Int, webBaseUrl: String): List<MediaContent> =
    withContext(Dispatchers.IO) {
        val safePage = page.coerceAtLeast(1)
        // Out-of-range values are clamped, not rejected: page 0 becomes 1 and limit 500 becomes
        // 100.
        val safeLimit = limit.coerceIn(1, 100)
        val base = webBaseUrl.trimEnd('/')
        val url = "$base/api/v1/android/catalog?page=$safePage&limit=$safeLimit"
        val root = NeliDeepLinkManager.executeGetJson(url) ?: return@withContext emptyList()
        NeliDeepLinkManager.parseAndroidCatalogPagePayload(root)
    }
