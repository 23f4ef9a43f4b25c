/*
 * Signs a user in through a Firebase OAuth provider on the main thread and returns the outcome as
 * a Result instead of throwing. It first tries to finish any pending provider sign-in and only
 * starts a new flow if no pending result exists, the pending one fails, or it has no user.
 */
package com.example.data

import android.app.Activity
import android.util.Log
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.Result
import kotlin.coroutines.resume

internal suspend fun tryFirebaseOAuthGoogleSignInAuthResult(
    auth: FirebaseAuth,
    activity: Activity,
    provider: OAuthProvider
): Result<AuthResult> = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine { cont ->
        fun startFreshOAuth() {
            auth.startActivityForSignInWithProvider(activity, provider).addOnSuccessListener { authResult ->
                if (cont.isActive) cont.resume(Result.success(authResult))
            }.addOnFailureListener { err ->
                Log.e("Auth", "Firebase OAuth Google Sign-In failed: ${err.message}", err)
                // Every listener checks isActive before resuming, so cancellation or a second
                // callback never resumes the continuation twice.
                if (cont.isActive) cont.resume(Result.failure(err))
            }
        }

        val pending = auth.pendingAuthResult
        if (pending != null) {
            pending.addOnSuccessListener { pendingResult ->
                if (pendingResult.user != null) {
                    if (cont.isActive) cont.resume(Result.success(pendingResult))
                } else {
                    // A pending result that completes without a user falls through to a fresh
                    // sign-in.
                    startFreshOAuth()
                }
            }.addOnFailureListener { startFreshOAuth() }
        } else {
            startFreshOAuth()
        }
    }
}
