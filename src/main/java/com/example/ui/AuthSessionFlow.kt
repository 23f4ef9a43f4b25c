/*
 * Maps the stored account flow to an auth session state, emitting once for each upstream value.
 */
package com.example.ui

import com.example.data.AuthSessionState
import com.example.data.local.UserAccountEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits Unauthenticated when no logged-in account is stored. */
class AuthSessionFlow(
    private val upstream: Flow<UserAccountEntity?>
) : Flow<AuthSessionState> {
    override suspend fun collect(collector: FlowCollector<AuthSessionState>) {
        upstream.collect { account ->
            collector.emit(
                if (account != null && account.isLoggedIn) {
                    // Both a stored account and its isLoggedIn flag are required, and the account
                    // travels inside the state.
                    AuthSessionState.Authenticated(account)
                } else {
                    // A null account and a stored but logged-out account both end here.
                    AuthSessionState.Unauthenticated
                }
            )
        }
    }
}
