/*
 * An account saved on the device. The account whose isLoggedIn is set is the active session.
 */
package com.example.data.local

/**
 * isLoggedIn defaults to true because the sign-in paths build a fresh account after logging every
 * other one out and never set the flag themselves.
 */
data class UserAccountEntity(
    val uid: String = "",
    val realName: String = "",
    val email: String = "",
    val passwordHash: String = "",
    val firebaseToken: String = "",
    val idToken: String = "",
    val profileImagePath: String = "",
    val isVerified: Boolean = false,
    val isActive: Boolean = false,
    val isLoggedIn: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val lastLoginAt: Long = System.currentTimeMillis()
)
