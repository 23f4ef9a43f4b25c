/*
 * Where a shared link leads: a title (optionally an episode and a resume time), a live channel, a
 * catalogue tab, a filter, a search, or home. NeliDeepLinkManager.parseUri builds them and NeliApp
 * acts on them.
 */
package com.example.data

sealed class NeliDeepLinkRoute {
    data class Watch(
        val token: String,
        val shareId: String?,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
        val resumeSeconds: Long?
    ) : NeliDeepLinkRoute()

    data class Live(val token: String, val shareId: String?) : NeliDeepLinkRoute()

    data class CatalogTab(val tabSlug: String) : NeliDeepLinkRoute()

    data class Filter(val filterType: String, val value: String) : NeliDeepLinkRoute()

    data class Search(val query: String) : NeliDeepLinkRoute()

    data object Home : NeliDeepLinkRoute()
}
