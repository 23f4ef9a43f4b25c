/*
 * Signs a guest in locally: the trimmed name becomes a key and a synthetic guest email, a stored
 * account under that email keeps its uid and creation time, and the rebuilt record is written
 * after `logoutAllUsers` runs.
 */
package com.example.data

import com.example.data.local.UserAccountEntity
import java.util.UUID

suspend fun AuthenticationRepository.signInAsGuest(guestName: String): Result<UserAccountEntity> {
    val trimmed = guestName.trim()
    // Length is checked after trimming, so " a " fails.
    if (trimmed.length < 2) {
        return Result.failure(IllegalArgumentException("Tafadhali andika jina lako (angalau herufi 2)."))
    }

    var key = AuthRepository.normalizeUsernameKey(trimmed)
    // A blank key falls back to the current time, so each such sign-in gets a new email and
    // account.
    if (key.isBlank()) {
        key = "guest_${System.currentTimeMillis()}"
    }
    val guestEmail = "$key@guest.nelitv.online"

    // Reuse an existing guest account with the same name if it exists locally
    val existing = dao.getAccountByEmail(guestEmail)
    // A new uid is a name-based UUID of the email with dashes removed, cut to 16 hex characters,
    // so the same email always yields the same uid.
    var guestUid = existing?.uid ?: run {
        val stableHash = UUID.nameUUIDFromBytes(guestEmail.toByteArray()).toString()
        "guest_${stableHash.replace("-", "").take(16)}"
    }

    val now = System.currentTimeMillis()
    val cachedEntity = UserAccountEntity(
        uid = guestUid,
        realName = trimmed,
        email = guestEmail,
        passwordHash = "guest_account",
        firebaseToken = "guest_local_session",
        profileImagePath = "",
        isVerified = true,
        createdAt = existing?.createdAt ?: now,
        updatedAt = now
    )
    // This runs before the upsert, so whatever it resets cannot touch the record written next.
    dao.logoutAllUsers()
    dao.upsertUserAccount(cachedEntity)
    return Result.success(cachedEntity)
}
