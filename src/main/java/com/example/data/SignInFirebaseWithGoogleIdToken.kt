/*
 * Wraps Firebase's callback-based sign-in with a Google ID token as a suspend call that returns
 * the user's uid, or null on failure.
 */
package com.example.data

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun AuthenticationRepository.signInFirebaseWithGoogleIdToken(idToken: String, auth: FirebaseAuth): String? =
    suspendCancellableCoroutine { cont ->
        val googleCredential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(googleCredential)
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failure is only logged here; callers see just a null result.
                    Log.w("Auth", "Firebase signInWithCredential failed: ${task.exception?.message}", task.exception)
                }
                // Cancelling the coroutine does not stop the Firebase task, so a late callback
                // must not resume a finished continuation.
                if (cont.isActive) {
                    cont.resume(if (task.isSuccessful) task.result?.user?.uid else null)
                }
            }
    }
