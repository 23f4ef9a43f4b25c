package com.example.data

import com.example.model.HongniuCatalogPage

internal suspend fun fetchCatalogPage(
    page: Int,
    pageSize: Int,
    typeId: Int?,
    hoursRecent: Int?,
    searchKeyword: String?,
    forceRefresh: Boolean
): HongniuCatalogPage {
    val safePage = page.coerceAtLeast(1)
    val safePageSize = pageSize.coerceIn(1, 100)

    val params = mutableMapOf(
        "ac" to "videolist",
        "pg" to safePage.toString(),
        "pagesize" to safePageSize.toString()
    )
    if (typeId != null && typeId > 0) params["t"] = typeId.toString()
    if (hoursRecent != null && hoursRecent > 0) params["h"] = hoursRecent.toString()
    if (!searchKeyword.isNullOrBlank()) params["wd"] = searchKeyword.trim()

    val cacheKey = "videolist_t${typeId ?: 0}_p${safePage}_s${safePageSize}_h${hoursRecent ?: 0}_w${searchKeyword.orEmpty().lowercase()}"
    return HongniuApiService.fetchWithFailover(params, cacheKey, forceRefresh)
}
