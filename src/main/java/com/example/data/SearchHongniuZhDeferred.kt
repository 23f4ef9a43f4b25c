/*
 * Runs a first-page provider search with a Chinese translation of the keyword, or returns null
 * when no such search applies.
 */
package com.example.data

import com.example.model.HongniuCatalogPage

/** Extra lookup for non-CJK queries: searches again with the query translated to Chinese. */
internal suspend fun MediaContentRepository.searchHongniuZhDeferred(
    cleanKeyword: String
): HongniuCatalogPage? {
    // Skips keywords that already contain CJK text or are shorter than two characters.
    if (TitleTranslationService.containsCjk(cleanKeyword) || cleanKeyword.length < 2) return null
    val chineseKeyword = TitleTranslationService.translateEnglishQueryToChinese(cleanKeyword) ?: return null
    // A blank or unchanged translation would only repeat the direct search.
    if (chineseKeyword.isBlank() || chineseKeyword == cleanKeyword) return null
    return HongniuApiService.searchProvider(chineseKeyword, page = 1, pageSize = 40)
}
