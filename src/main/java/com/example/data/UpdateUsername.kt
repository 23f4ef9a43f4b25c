package com.example.data

import android.content.Context
import com.example.data.local.NeliMediaDao
import com.example.data.local.UserAccountEntity
import org.json.JSONObject

/**
 * Updates the signed-in username across local storage, the Firebase Auth
 * display name, and the RTDB user directory.
 */
internal suspend fun updateUsername(
    newUsername: String,
    dao: NeliMediaDao,
    context: Context
): Result<UserAccountEntity> {
    val cleanName = newUsername.trim()
    if (cleanName.length < 2) {
        return Result.failure(IllegalArgumentException("Username must be at least 2 characters."))
    }

    val currentUser = dao.getActiveUserOnce()
        ?: return Result.failure(IllegalStateException("Please sign in first to edit your username."))

    val oldName = currentUser.realName

    // Update local DB first
    val updatedUser = currentUser.copy(
        realName = cleanName,
        lastLoginAt = System.currentTimeMillis()
    )
    dao.upsertUserAccount(updatedUser)

    // Update Firebase Auth profile if we have an idToken
    val apiKey = AuthRepository.resolveApiKey(context)
    if (apiKey.isNotBlank() && updatedUser.idToken.isNotBlank()) {
        try {
            val url = "https://identitytoolkit.googleapis.com/v1/accounts:update?key=$apiKey"
            val payload = JSONObject().apply {
                put("idToken", updatedUser.idToken)
                put("displayName", cleanName)
                put("returnSecureToken", false)
            }
            AuthRepository.postJson(url, payload.toString())

            // Persist the remote user profile
            AuthRepository.saveRemoteUserProfile(
                uid = updatedUser.uid,
                realName = cleanName,
                email = updatedUser.email,
                idToken = updatedUser.idToken
            )

            // Update realtime presence
            AuthRepository.updateRealtimePresence(
                uid = updatedUser.uid,
                realName = cleanName,
                idToken = updatedUser.idToken
            )
        } catch (_: Throwable) {
            // Remote update failures are ignored; the local update stands.
        }
    }

    // Sync directory to Firebase RTDB
    AuthRepository.syncUserDirectoryToFirebaseRtdb(
        newUid = updatedUser.uid,
        newRealName = cleanName,
        newEmail = updatedUser.email,
        idToken = updatedUser.idToken,
        oldRealName = oldName
    )

    // Update the subscription manager's active account info
    NeliSubscriptionManager.switchActiveAccount(
        context = context,
        uid = updatedUser.uid,
        email = updatedUser.email,
        realName = updatedUser.realName
    )

    return Result.success(updatedUser)
}
