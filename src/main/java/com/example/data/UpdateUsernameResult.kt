/*
 * Trims and validates a new username, sets it as the Firebase display name when a user is signed
 * in, then delegates the local update to AuthRepository.
 */
package com.example.data

import com.example.data.local.UserAccountEntity
import com.google.firebase.auth.UserProfileChangeRequest
import kotlin.Result

suspend fun AuthenticationRepository.updateUsernameResult(newUsername: String): Result<UserAccountEntity> {
    val trimmed = newUsername.trim()
    // For example, " a " trims to "a" with length 1 and fails before Firebase or local storage is
    // touched.
    if (trimmed.length < 2) {
        return Result.failure(IllegalArgumentException("Username must be at least 2 characters."))
    }

    try {
        getFirebaseAuthOrNull()?.currentUser?.let { user ->
            val profile = UserProfileChangeRequest.Builder()
                .setDisplayName(trimmed)
                .build()
            user.updateProfile(profile)
        }
    } catch (e: Throwable) {
        // Failures of the Firebase profile update are ignored; the local update still runs.
    }

    return AuthRepository.updateUsername(context, dao, trimmed)
}
