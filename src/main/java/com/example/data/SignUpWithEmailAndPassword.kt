/*
 * Registers an account from a name, email and password, and returns it or the reason it failed as
 * a Result. Input is trimmed, the email is lowercased, and validation errors are returned rather
 * than thrown. Emails accepted by the free-forever manager go to sign-in instead. Otherwise remote
 * registration is tried first, and local storage is used when the remote side is unavailable. Both
 * paths log out stored users before saving the new account as active.
 */
package com.example.data

import android.content.Context
import com.example.data.local.NeliMediaDao
import com.example.data.local.UserAccountEntity
import java.util.UUID

internal suspend fun signUpWithEmailAndPassword(
    realName: String,
    email: String,
    password: String,
    context: Context,
    dao: NeliMediaDao
): Result<UserAccountEntity> {
    val cleanRealName = realName.trim()
    val cleanEmail = email.trim().lowercase()
    val cleanPassword = password.trim()

    if (cleanRealName.length < 2) {
        return Result.failure(IllegalArgumentException("Please enter a username (at least 2 characters)."))
    }
    if (!cleanEmail.contains("@") || !cleanEmail.contains(".")) {
        return Result.failure(IllegalArgumentException("Please enter a valid email address."))
    }
    if (cleanPassword.length < 6) {
        return Result.failure(IllegalArgumentException("Password must be at least 6 characters."))
    }
    if (NeliFreeForeverAccountsManager.isFreeForeverEmail(cleanEmail)) {
        return AuthRepository.signInWithEmailAndPassword(context, dao, cleanEmail, cleanPassword)
    }

    val apiKey = AuthRepository.resolveApiKey(context)
    val hash = AuthRepository.hashPassword(cleanPassword)
    
    // Step A: Attempt remote registration if an API key is configured
    if (apiKey.isNotBlank() && !AuthenticationRepository.isRunningInRobolectricTest()) {
        when (val remote = AuthRepository.registerRemoteAccount(apiKey, cleanRealName, cleanEmail, cleanPassword)) {
            is AuthRepository.RemoteAuthOutcome.Success -> {
                dao.logoutAllUsers()
                // The remote account is overlaid with the cleaned input and the local password
                // hash, and is marked active.
                val userAccount = remote.account.copy(
                    realName = cleanRealName,
                    email = cleanEmail,
                    passwordHash = hash,
                    isActive = true,
                    lastLoginAt = System.currentTimeMillis()
                )
                dao.upsertUserAccount(userAccount)
                AuthRepository.syncUserDirectoryToFirebaseRtdb(
                    newUid = userAccount.uid,
                    newRealName = userAccount.realName,
                    newEmail = userAccount.email,
                    idToken = userAccount.idToken
                )
                return Result.success(userAccount)
            }
            is AuthRepository.RemoteAuthOutcome.AuthRejected -> {
                return Result.failure(IllegalArgumentException(remote.userMessage))
            }
            AuthRepository.RemoteAuthOutcome.Unavailable -> {
                // Fall through to local registration
            }
        }
    }

    // Step B: Fallback local registration
    val existing = dao.getAccountByEmail(cleanEmail)
    // This check comes before logoutAllUsers, so a duplicate email fails without signing anyone
    // out.
    if (existing != null) {
        return Result.failure(IllegalArgumentException("An account with this email already exists. Please sign in instead."))
    }
    // For example, UUID 123e4567-e89b-12d3-a456-426614174000 loses its dashes and keeps its first
    // 16 characters, giving usr_123e4567e89b12d3.
    val newUid = "usr_" + UUID.randomUUID().toString().replace("-", "").take(16)
    
    // Deactivate all others
    dao.logoutAllUsers()
    
    val account = UserAccountEntity(
        uid = newUid,
        realName = cleanRealName,
        email = cleanEmail,
        passwordHash = hash,
        isActive = true,
        createdAt = System.currentTimeMillis(),
        lastLoginAt = System.currentTimeMillis()
    )
    // Unlike the remote path, the directory sync that follows passes no idToken.
    dao.upsertUserAccount(account)
    
    // Sync the new account to the user directory
    AuthRepository.syncUserDirectoryToFirebaseRtdb(
        newUid = account.uid,
        newRealName = account.realName,
        newEmail = account.email
    )
    
    return Result.success(account)
}
