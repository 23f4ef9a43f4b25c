/*
 * The outcome of AuthenticationRepository.signInWithGoogle: a signed-in account (isAutoFill tells
 * whether Google supplied it without a stored local session), a cancelled prompt, or a message
 * with which the caller offers email sign-in instead.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

sealed class GoogleAutoSignInResult {
    data class Success(val account: UserAccountEntity, val isAutoFill: Boolean) : GoogleAutoSignInResult()

    class Cancelled : GoogleAutoSignInResult()

    data class UseEmailFallback(val message: String) : GoogleAutoSignInResult()
}
