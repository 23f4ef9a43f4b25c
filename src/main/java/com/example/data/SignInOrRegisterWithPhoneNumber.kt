/*
 * Signs in or registers by phone number locally: the digits form a synthetic email, a stored
 * account under it is updated, otherwise a new one is built, and the record is written after
 * `logoutAllUsers` runs.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

suspend fun AuthenticationRepository.signInOrRegisterWithPhoneNumber(
    phoneNumber: String,
    realName: String,
    password: String
): Result<UserAccountEntity> {
    // "+255 712-345-678" becomes "255712345678"; fewer than 9 digits fails.
    val digitsOnly = phoneNumber.filter { it.isDigit() }
    if (digitsOnly.length < 9) {
        return Result.failure(IllegalArgumentException("Tafadhali ingiza namba kamili ya simu (mfano 0712345678)"))
    }

    val phoneEmail = "$digitsOnly@nelitv.phone"
    // A blank name with digits "0712345678" gives "User 0712345678".
    val finalName = realName.trim().ifBlank { "User $digitsOnly" }
    val finalPassword = password.trim()

    val existing = dao.getAccountByEmail(phoneEmail)
    val accountToCache = if (existing != null) {
        // An existing account keeps its uid, password hash and creation time, and the password
        // argument is ignored.
        existing.copy(
            realName = if (realName.isNotBlank()) realName.trim() else existing.realName,
            isVerified = true,
            isLoggedIn = true,
            updatedAt = System.currentTimeMillis()
        )
    } else {
        UserAccountEntity(
            uid = "phone_${digitsOnly}_${System.currentTimeMillis()}",
            realName = finalName,
            email = phoneEmail,
            // Without a password no hash is stored, so no password opens the account by email.
            passwordHash = if (finalPassword.isBlank()) "" else AuthRepository.hashPassword(finalPassword),
            isVerified = true,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
    }

    dao.logoutAllUsers()
    dao.upsertUserAccount(accountToCache)
    return Result.success(accountToCache)
}
