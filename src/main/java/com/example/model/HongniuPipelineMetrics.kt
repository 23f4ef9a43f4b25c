/*
 * Holds counts for one catalog sync run, grouped by stage: API paging, record parsing, dedupe and
 * import, and failed pages. Every field defaults to zero or empty.
 */
package com.example.model

/**
 * As a data class, instances compare by value and are changed through copy, since every field is
 * read-only.
 */
data class HongniuPipelineMetrics(
    // API level
    val apiTotalReported: Int = 0,
    val apiPageCount: Int = 0,
    val apiPagesFetched: Int = 0,
    val lastPageFetched: Int = 0,
    // Receive / parse
    val recordsReceived: Int = 0,
    val recordsParsed: Int = 0,
    val recordsRejected: Int = 0,
    val rejectedReasons: Map<String, Int> = emptyMap(),
    // Dedupe / import
    val recordsDuplicates: Int = 0,
    val recordsSavedNew: Int = 0,
    val recordsUpdated: Int = 0,
    val catalogTotalCount: Int = 0,
    val unmatchedTmdbCount: Int = 0,
    val withPlaybackSourcesCount: Int = 0,
    val withoutPlaybackSourcesCount: Int = 0,
    // Fetch issues
    val failedPages: List<Int> = emptyList(),
    val lastSyncMode: String = ""
)
