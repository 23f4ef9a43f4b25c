/*
 * Normalizes and validates registration input, then hands it to AuthRepository, sending
 * free-forever emails to sign-in instead of sign-up. Checks run in the order name, email,
 * password, so only the first failing rule's message comes back as a failed Result.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

/**
 * Registers an account with a **username** (display name), email and password. All inputs are trimmed;
 * the username needs at least 2 characters and the password at least 6. Backed by [AuthRepository].
 *
 * @param realName Username shown in the app and stored on the account.
 */
suspend fun AuthenticationRepository.registerWithEmailAndPassword(
    realName: String,
    email: String,
    password: String,
): Result<UserAccountEntity> {
    val trimmedName = realName.trim()
    val trimmedEmail = email.trim().lowercase()
    // Trimming means leading or trailing spaces never count toward the six characters.
    val trimmedPassword = password.trim()

    if (trimmedName.length < 2) return Result.failure(IllegalArgumentException("Please enter a username (at least 2 characters)."))
    if (!trimmedEmail.contains("@") || !trimmedEmail.contains(".")) return Result.failure(IllegalArgumentException("Please enter a valid email address."))
    if (trimmedPassword.length < 6) return Result.failure(IllegalArgumentException("Password must be at least 6 characters."))

    // Free forever accounts sign in instead of signing up.
    if (NeliFreeForeverAccountsManager.isFreeForeverEmail(trimmedEmail)) {
        // The trimmed name is not passed on this path.
        return AuthRepository.signInWithEmailAndPassword(context, dao, trimmedEmail, trimmedPassword)
    }

    return AuthRepository.signUpWithEmailAndPassword(context, dao, trimmedName, trimmedEmail, trimmedPassword)
}
