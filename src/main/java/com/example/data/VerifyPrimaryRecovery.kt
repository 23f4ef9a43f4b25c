/*
 * Switches back to the first pool endpoint once it is healthy again, reusing manualSwitchDomain
 * for the switch.
 */
package com.example.data

suspend fun HongniuApiService.verifyPrimaryRecovery(): Boolean {
    val endpoints = verifiedFailoverPool()
    // first() needs a non-empty pool.
    val primary = endpoints.first()
    
    if (_failoverState.value.activeUrl == primary.url) {
        return true
    }
    
    val health = checkSingleEndpointHealth(primary)
    if (health.reachable) {
        val success = manualSwitchDomain(primary.key).isSuccess
        return success
    }
    
    return false
}
