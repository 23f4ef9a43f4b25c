/*
 * Suspends until Firebase returns the user's ID token, yielding the token or null when the task
 * fails; a caller already cancelled is never resumed.
 */
package com.example.data

import com.google.firebase.auth.FirebaseUser
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun fetchFirebaseUserIdToken(user: FirebaseUser, forceRefresh: Boolean): String? =
    suspendCancellableCoroutine { cont ->
        user.getIdToken(forceRefresh).addOnCompleteListener { task ->
            if (cont.isActive) cont.resume(if (task.isSuccessful) task.result?.token else null)
        }
    }
