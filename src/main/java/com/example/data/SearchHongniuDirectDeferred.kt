/*
 * Runs one provider search for the keyword exactly as given, fetching the requested page with 40
 * results per page.
 */
package com.example.data

import com.example.model.HongniuCatalogPage

/** Searches the Hongniu provider for the keyword as typed, on the requested page. */
internal suspend fun MediaContentRepository.searchHongniuDirectDeferred(
    cleanKeyword: String,
    page: Int
): HongniuCatalogPage {
    return HongniuApiService.searchProvider(cleanKeyword, page = page, pageSize = 40)
}
