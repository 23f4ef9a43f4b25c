/*
 * Models login state as either no signed-in user or one authenticated account entity.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

sealed interface AuthSessionState {
    data object Unauthenticated : AuthSessionState

    data class Authenticated(val user: UserAccountEntity) : AuthSessionState
}
