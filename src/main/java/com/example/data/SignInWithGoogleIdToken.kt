/*
 * Builds the full Google sign-in record from an ID token and the caller's hints, then passes it to
 * AuthRepository.signInWithGoogleAccount. Email and display name each fall through ifBlank chains:
 * the caller's value, then the token's claims, then the Firebase current user, then a synthesized
 * value. Firebase sign-in is attempted only for a non-blank token. A Firebase ID token is fetched
 * only when both a Firebase user and a uid are present.
 */
package com.example.data

import com.example.data.local.UserAccountEntity
import kotlin.Result

internal suspend fun AuthenticationRepository.signInWithGoogleIdToken(
    idToken: String,
    email: String,
    displayName: String
): Result<UserAccountEntity> {
        val trimmedIdToken = idToken.trim()
        // The pair's first element serves as the fallback email and its nullable second as the
        // fallback name.
        val tokenClaims = AuthenticationRepository.extractGoogleJwtClaims(trimmedIdToken)
        val googleSubject = AuthenticationRepository.googleJwtPayload(trimmedIdToken)?.optString("sub")?.trim().orEmpty()
        val resolvedEmail = email.trim().lowercase()
            .ifBlank { tokenClaims.first }
        val resolvedDisplayName = displayName.trim()
            .ifBlank { tokenClaims.second.orEmpty() }
            .ifBlank { resolvedEmail.takeIf { it.isNotBlank() }?.let { AuthRepository.deriveDisplayNameFromEmail(it) }.orEmpty() }
        val firebaseUid = if (trimmedIdToken.isBlank()) {
            ""
        } else {
            getFirebaseAuthOrNull()?.let { signInFirebaseWithGoogleIdToken(trimmedIdToken, it) }.orEmpty()
        }
        // Auth is queried again after the sign-in attempt, so currentUser may be the user just
        // signed in. If that sign-in returned no uid, this user's uid is used instead.
        val firebaseUser = getFirebaseAuthOrNull()?.currentUser
        val resolvedFirebaseUid = firebaseUid.ifBlank { firebaseUser?.uid.orEmpty() }
        val firebaseIdToken = if (firebaseUser == null || resolvedFirebaseUid.isBlank()) {
            ""
        } else {
            fetchFirebaseUserIdToken(firebaseUser, forceRefresh = false).orEmpty()
        }
        // Without any email, synthesize a stable one from the Firebase uid or the token hash.
        val stableGoogleEmail = resolvedEmail
            .ifBlank { firebaseUser?.email?.trim()?.lowercase().orEmpty() }
            .ifBlank {
                when {
                    resolvedFirebaseUid.isNotBlank() -> "${resolvedFirebaseUid.take(12)}@oauth.users.example"
                    googleSubject.isNotBlank() -> "user_$googleSubject@oauth.users.example"
                    trimmedIdToken.isNotBlank() -> "user_${trimmedIdToken.hashCode().toUInt()}@oauth.users.example"
                    else -> ""
                }
            }
        val resolvedDisplayNameFinal = resolvedDisplayName
            .ifBlank { firebaseUser?.displayName?.trim().orEmpty() }
            .ifBlank {
                // "Guest Viewer" is used only when every email source, including the synthesized
                // ones, came out blank.
                if (stableGoogleEmail.isNotBlank()) AuthRepository.deriveDisplayNameFromEmail(stableGoogleEmail) else "Guest Viewer"
            }
        return AuthRepository.signInWithGoogleAccount(
            context = context,
            dao = dao,
            email = stableGoogleEmail,
            displayName = resolvedDisplayNameFinal,
            idToken = trimmedIdToken,
            firebaseUid = resolvedFirebaseUid,
            firebaseIdToken = firebaseIdToken
        )
    }
