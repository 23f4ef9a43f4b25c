/*
 * Describes one downloaded item for NeliAiContextSnapshot.downloadedItems; type defaults to
 * "movie" when omitted.
 */
package com.example.ai

data class NeliAiDownloadedItem(
    val id: String,
    val title: String,
    val type: String = "movie"
)
