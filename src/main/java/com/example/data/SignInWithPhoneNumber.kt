/*
 * Signs in with a phone number or username plus a password by turning the identifier into an
 * email, then delegating to AuthRepository.signInWithEmailAndPassword. Phone-like input becomes an
 * address built from its digits, while anything else is looked up through dao. An unknown username
 * returns a failure.
 */
package com.example.data

import com.example.data.local.UserAccountEntity
import kotlin.Result

internal suspend fun AuthenticationRepository.signInWithPhoneNumber(phoneOrUsername: String, password: String): Result<UserAccountEntity> {
        val raw = phoneOrUsername.trim()
        // The password is trimmed, so leading or trailing spaces are never part of the checked
        // password.
        val pass = password.trim()
        if (raw.isBlank()) {
            return Result.failure(IllegalArgumentException("Please enter your phone number or username."))
        }
        if (pass.isEmpty()) {
            return Result.failure(IllegalArgumentException("Please enter your password."))
        }

        val digitsOnly = raw.filter(Char::isDigit)
        // Treated as a phone number when it has no '@', at least 9 digits and only phone formatting characters.
        val isPhoneAttempt = !raw.contains("@") &&
            digitsOnly.length >= 9 &&
            raw.all { it.isDigit() || it == '+' || it == ' ' || it == '-' || it == '(' || it == ')' }

        val email = when {
            isPhoneAttempt -> "${digitsOnly}@phone.example"
            else -> AuthRepository.resolveEmailForLoginIdentifier(dao, raw)
                ?: return Result.failure(
                    IllegalArgumentException("Account not found for \"$raw\". Please check your phone/username or Sign Up.")
                )
        }
        return AuthRepository.signInWithEmailAndPassword(context, dao, email, pass)
    }
