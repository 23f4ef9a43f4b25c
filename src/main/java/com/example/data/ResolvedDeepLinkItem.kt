/*
 * A title a watch link resolved to, with its episodes, from the local catalogue or the web API.
 */
package com.example.data

import com.example.model.EpisodeItem
import com.example.model.MediaContent

data class ResolvedDeepLinkItem(
    val media: MediaContent,
    val episodes: List<EpisodeItem> = emptyList(),
    val aspectRatioLabel: String? = null,
    val watchId: String = "",
    val fromLocalCatalog: Boolean = false
)
