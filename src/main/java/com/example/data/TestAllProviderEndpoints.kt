/*
 * Health-checks every pool endpoint one after another and publishes the whole list in the sync
 * status. Only the result whose URL matches the active URL resets or keeps the failure count,
 * success time and error. The check time is stamped either way.
 */
package com.example.data

import com.example.model.HongniuEndpointHealth

suspend fun HongniuApiService.testAllProviderEndpoints(): List<HongniuEndpointHealth> {
    val endpoints = verifiedFailoverPool()
    val results = endpoints.map { ep -> checkSingleEndpointHealth(ep) }
    
    val now = System.currentTimeMillis()
    // If no URL matches, the success time, failures and error stay unchanged.
    val activeHealth = results.firstOrNull { it.url == _failoverState.value.activeUrl }
    _failoverState.value = _failoverState.value.copy(
        lastHealthCheckAtMs = now,
        lastSuccessAtMs = if (activeHealth?.reachable == true) now else _failoverState.value.lastSuccessAtMs,
        consecutiveFailures = if (activeHealth?.reachable == true) 0 else _failoverState.value.consecutiveFailures,
        lastError = if (activeHealth?.reachable == true) "" else (activeHealth?.errorMessage ?: _failoverState.value.lastError)
    )
    
    _syncStatus.value = _syncStatus.value.copy(
        endpointHealth = results
    )
    
    return results
}
