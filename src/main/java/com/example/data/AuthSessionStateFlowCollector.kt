/*
 * Maps each emitted account to a session state: a null account or one with isLoggedIn false gives
 * Unauthenticated, and any other gives Authenticated carrying it.
 */
package com.example.data

import com.example.data.local.UserAccountEntity
import kotlinx.coroutines.flow.FlowCollector

class AuthSessionStateFlowCollector(private val downstream: FlowCollector<AuthSessionState>) : FlowCollector<UserAccountEntity?> {
    override suspend fun emit(value: UserAccountEntity?) {
        val state = if (value == null || !value.isLoggedIn) {
            AuthSessionState.Unauthenticated
        } else {
            AuthSessionState.Authenticated(value)
        }
        downstream.emit(state)
    }
}
