/*
 * Immutable snapshot of sync state: whether a sync is running, the active endpoint, last success
 * time, catalog counts and per-endpoint health.
 */
package com.example.model

/**
 * By default the time and counts are zero and lastError is empty.
 */
data class HongniuSyncStatus(
    val isSyncing: Boolean = false,
    val activeEndpointLabel: String = "Primary (hongniuzy2.com at/josn)",
    val activeEndpointUrl: String = "https://www.hongniuzy2.com/api.php/provide/vod/at/josn/",
    val lastSuccessAtMs: Long = 0L,
    val totalProviderCatalogCount: Int = 0,
    val importedCount: Int = 0,
    val categoriesCount: Int = 0,
    val lastError: String = "",
    val endpointHealth: List<HongniuEndpointHealth> = emptyList()
)
