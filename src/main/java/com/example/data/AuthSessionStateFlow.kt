/*
 * Adapts a flow of the stored account, which may be null, into session states by wrapping each
 * downstream collector for the mapping.
 */
package com.example.data

import com.example.data.local.UserAccountEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthSessionStateFlow(private val upstream: Flow<UserAccountEntity?>) : Flow<AuthSessionState> {
    override suspend fun collect(collector: FlowCollector<AuthSessionState>) {
        upstream.collect(AuthSessionStateFlowCollector(collector))
    }
}
