/*
 * Exchanges a Google ID token for a Firebase session, collects the resulting tokens and passes
 * everything to AuthRepository to sign in and store the account.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

/**
 * Signs in with a Google account's ID token and stores the account.
 */
suspend fun AuthenticationRepository.signInWithGoogleAccount(
    email: String,
    displayName: String,
    idToken: String,
): Result<UserAccountEntity> {
    val firebaseIdToken =
        if (idToken.isBlank()) {
            ""
        } else {
            getFirebaseAuthOrNull()?.let { signInFirebaseWithGoogleIdToken(idToken, it) } ?: ""
        }
    // The current user's token is fetched only when the Firebase exchange produced a token.
    // Otherwise both Firebase tokens stay empty strings.
    val userToken =
        getFirebaseAuthOrNull()?.currentUser
            ?.takeIf { firebaseIdToken.isNotBlank() }
            ?.let { fetchFirebaseUserIdToken(it, false) }
            ?: ""
    return AuthRepository.signInWithGoogleAccount(context, dao, email, displayName, idToken, firebaseIdToken, userToken)
}
