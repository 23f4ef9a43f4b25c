/*
 * Fetches one catalog item by token from the web API on the IO dispatcher; a null JSON fetch
 * yields null.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchCatalogItemFromWebApi(token: String, webBaseUrl: String): ResolvedDeepLinkItem? =
    withContext(Dispatchers.IO) {
        val safeToken = NeliDeepLinkManager.encodePathComponent(token)
        val url = "${webBaseUrl.trimEnd('/')}/api/catalog/item/$safeToken"
        val root = NeliDeepLinkManager.executeGetJson(url) ?: return@withContext null
        // Parsing receives the raw token, not the URL-encoded form.
        NeliDeepLinkManager.parseCatalogItemPayload(root, token)
    }
