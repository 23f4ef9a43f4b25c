/*
 * Checks a login identifier and password, resolves the identifier to an account email, then hands
 * sign-in for that email to AuthRepository. Problems come back as failed Result values rather than
 * thrown exceptions.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

/**
 * Signs in with an email or username and a password.
 *
 * The login identifier is resolved to an account email through [dao]; the
 * sign-in then runs against that email.
 */
suspend fun AuthenticationRepository.signInWithEmailAndPassword(
    email: String,
    password: String,
): Result<UserAccountEntity> {
    // Both inputs are trimmed, so an identifier of only spaces counts as blank and a password with
    // leading or trailing spaces is checked and sent without them.
    val loginId = email.trim()
    val pw = password.trim()
    if (loginId.isBlank()) {
        return Result.failure(IllegalArgumentException("Please enter your email or username."))
    }
    if (pw.isEmpty()) {
        return Result.failure(IllegalArgumentException("Please enter your password."))
    }
    // A null resolution means no account matched, and the error message repeats the trimmed
    // identifier.
    val emailToUse = AuthRepository.resolveEmailForLoginIdentifier(dao, loginId)
        ?: return Result.failure(
            IllegalArgumentException("Account not found for \"$loginId\". Please check your email/username or Sign Up."),
        )
    if (!NeliAdminManager.isAdminEmail(emailToUse) && !NeliFreeForeverAccountsManager.isFreeForeverEmail(emailToUse)) {
        return AuthRepository.signInWithEmailAndPassword(context, dao, emailToUse, pw)
    }

    return AuthRepository.signInWithEmailAndPassword(context, dao, emailToUse, pw)
}
