/*
 * Tries Google sign-in in stages, cheapest first: an already logged-in local account, then a live
 * Firebase session restored without UI, then Credential Manager on an Activity. Setting
 * forceInteractive skips the first two stages. Cancellation returns Cancelled, while failures and
 * caught errors end as UseEmailFallback, so callers can offer email sign-in instead.
 */
package com.example.data

import android.content.Context
import android.util.Log
import com.example.data.AuthenticationRepository.Companion.findActivity
import com.example.data.AuthenticationRepository.CredentialManagerOutcome

suspend fun AuthenticationRepository.signInWithGoogle(
    uiContext: Context,
    forceInteractive: Boolean = false,
): GoogleAutoSignInResult {
    return try {
        if (!forceInteractive) {
            val existing = dao.getActiveUserOnce()
            // Only an account flagged as logged in returns here, with isAutoFill false, unlike the
            // restore and Credential Manager paths.
            if (existing?.isLoggedIn == true) {
                return GoogleAutoSignInResult.Success(existing, isAutoFill = false)
            }
            // Restore a still-valid Firebase session without showing any UI.
            val fbUser = getFirebaseAuthOrNull()?.currentUser
            val email = fbUser?.email
            if (fbUser != null && !email.isNullOrBlank()) {
                val normalizedEmail = email.trim().lowercase()
                val name = fbUser.displayName?.takeIf { it.isNotBlank() }
                    ?: AuthRepository.deriveDisplayNameFromEmail(normalizedEmail)
                // If the token fetch fails, an empty token is used and the account restore still
                // runs.
                val firebaseToken = fetchFirebaseUserIdToken(fbUser, false) ?: ""
                val restored = AuthRepository.signInWithGoogleAccount(context, dao, normalizedEmail, name, "", fbUser.uid, firebaseToken).getOrNull()
                // If restoring fails, control falls through to the interactive Credential Manager
                // stage.
                if (restored != null) {
                    return GoogleAutoSignInResult.Success(restored, isAutoFill = true)
                }
            }
        }

        val activity = findActivity(uiContext)
        // The message differs because a non-forced call reaching this point found no local login
        // and no restorable Firebase session.
        if (activity == null) {
            return GoogleAutoSignInResult.UseEmailFallback(
                if (forceInteractive) {
                    "Google Sign-In requires an active screen (Activity) context."
                } else {
                    "No active Google session found."
                },
            )
        }

        when (val outcome = tryCredentialManagerGoogleSignIn(activity, forceInteractive)) {
            is CredentialManagerOutcome.Success -> {
                GoogleAutoSignInResult.Success(outcome.account, isAutoFill = true)
            }
            is CredentialManagerOutcome.Cancelled -> GoogleAutoSignInResult.Cancelled()
            is CredentialManagerOutcome.Failed -> {
                GoogleAutoSignInResult.UseEmailFallback(outcome.message)
            }
        }
    } catch (t: Throwable) {
        // Catching Throwable turns any error into an email fallback, using the localized message
        // when one exists.
        Log.e("Auth", "Google Sign-In error: ${t.message}", t)
        GoogleAutoSignInResult.UseEmailFallback(
            t.localizedMessage ?: "Google Sign-In failed. Please check Google Play Services and your internet connection.",
        )
    }
}
