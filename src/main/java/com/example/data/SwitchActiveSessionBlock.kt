/*
 * Makes a saved account the active session. After the email is normalised and found, a
 * free-forever target must pass the device quota check. The device is then released from a
 * different free-forever active account, every account is logged out, and the target is stored as
 * logged in.
 */
package com.example.data

import com.example.data.local.UserAccountEntity

class SwitchActiveSessionBlock(
    private val email: String,
    private val repository: AuthenticationRepository
) {
    suspend operator fun invoke(): Result<UserAccountEntity> {
        // The lookup and the later ignoreCase comparison both use this trimmed, lowercased form.
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank()) {
            return Result.failure(IllegalArgumentException("Email address is required to switch sessions."))
        }

        // An unknown email fails here, before any quota or session change.
        val targetUser = repository.dao.getAccountByEmail(cleanEmail)
            ?: return Result.failure(IllegalArgumentException("Saved account not found for $cleanEmail."))

        // 0) Enforce 2-device "Free Forever" limit when switching to a tagged account email
        if (NeliFreeForeverAccountsManager.isFreeForeverEmail(cleanEmail)) {
            val quotaResult = NeliFreeForeverAccountsManager.verifyAndRegisterDeviceLogin(
                repository.context,
                cleanEmail
            )
            // The generic limit message is used only when the failed result carries no exception
            // of its own.
            if (quotaResult.isFailure) {
                return Result.failure(
                    quotaResult.exceptionOrNull() ?: IllegalStateException(
                        "Akaunti hii ($cleanEmail) imefika kikomo cha vifaa 2."
                    )
                )
            }
        }

        // 1) Release this device when leaving a different free-forever account
        val currentActive = repository.dao.getActiveUserOnce()
        if (currentActive != null && NeliFreeForeverAccountsManager.isFreeForeverUser(currentActive)) {
            // Switching to the already active account keeps its device slot, so the release
            // happens only when the emails differ.
            if (!currentActive.email.equals(cleanEmail, ignoreCase = true)) {
                NeliFreeForeverAccountsManager.releaseDeviceOnLogout(repository.context, currentActive.email)
            }
        }

        // 2) Log out all (set all inactive)
        repository.dao.logoutAllUsers()

        // 3) Log in the chosen account (set as active)
        val reactivatedUser = targetUser.copy(
            isActive = true,
            isLoggedIn = true,
            updatedAt = System.currentTimeMillis()
        )
        // The upsert runs after the global logout, so the target is written back active, with
        // isLoggedIn true and a fresh updatedAt.
        repository.dao.upsertUserAccount(reactivatedUser)

        // The caller gets the updated copy, not the row read earlier.
        return Result.success(reactivatedUser)
    }
}
