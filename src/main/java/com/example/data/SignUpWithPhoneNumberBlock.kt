/*
 * Checks a phone-based sign-up and then registers it as an email account. Username and password
 * are trimmed, and the phone keeps only its digits. The minimum lengths are tested in order, and
 * the first failure returns before anything is stored.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

class SignUpWithPhoneNumberBlock(
    private val username: String,
    private val phoneNumber: String,
    private val password: String,
    private val repository: AuthenticationRepository
) {
    suspend operator fun invoke(): Result<UserAccountEntity> {
        val cleanUsername = username.trim()
        // Formatting characters are dropped before the length check, so "+255 712-345-678" becomes
        // 12 digits and passes, while "0712 345" leaves 7 and fails.
        val cleanPhone = phoneNumber.filter { it.isDigit() }
        val cleanPassword = password.trim()

        if (cleanUsername.length < 2) {
            return Result.failure(IllegalArgumentException("Please enter a username (at least 2 characters)."))
        }
        if (cleanPhone.length < 9) {
            return Result.failure(IllegalArgumentException("Please enter a valid phone number (e.g. 0712345678)."))
        }
        if (cleanPassword.length < 6) {
            return Result.failure(IllegalArgumentException("Password must be at least 6 characters."))
        }

        // Phone sign-ups are stored as email accounts under a synthetic alias address
        val safeAliasEmail = "$cleanPhone@phone.example"
        // The email sign-up receives the repository's context and dao, and its Result is returned
        // as-is.
        return AuthRepository.signUpWithEmailAndPassword(
            context = repository.context,
            dao = repository.dao,
            fullName = cleanUsername,
            email = safeAliasEmail,
            password = cleanPassword
        )
    }
}
