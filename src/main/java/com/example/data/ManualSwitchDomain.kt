/*
 * Switches the active failover endpoint on request, choosing it by key from the verified pool. The
 * target is health-checked first, outside the lock, and only a reachable target is applied. The
 * failover state, the sync status and the page cache are then updated together under
 * failoverMutex.
 */
package com.example.data

import com.example.model.HongniuEndpointHealth

import kotlinx.coroutines.sync.withLock

suspend fun HongniuApiService.manualSwitchDomain(endpointKey: String): Result<HongniuEndpointHealth> {
    // An unknown key fails before any network check or state change.
    val endpoint = verifiedFailoverPool().firstOrNull { it.key == endpointKey }
        ?: return Result.failure(IllegalArgumentException("Unknown domain key: $endpointKey"))
    val health = checkSingleEndpointHealth(endpoint)
    if (!health.reachable) {
        return Result.failure(IllegalStateException("Target failed health check: ${health.errorMessage}"))
    }

    failoverMutex.withLock {
        val now = System.currentTimeMillis()
        _failoverState.value = _failoverState.value.copy(
            activeKey = endpoint.key,
            activeLabel = endpoint.label,
            activeUrl = endpoint.url,
            consecutiveFailures = 0,
            lastHealthCheckAtMs = now,
            lastSuccessAtMs = now,
            lastSwitchAtMs = now,
            lastError = ""
        )
        _syncStatus.value = _syncStatus.value.copy(
            activeEndpointLabel = endpoint.label,
            activeEndpointUrl = endpoint.url,
            lastError = ""
        )
        // The cache is cleared inside the same lock, so readers never see the new domain alongside
        // the old cached pages.
        pageCache.clear()
    }
    return Result.success(health)
}
