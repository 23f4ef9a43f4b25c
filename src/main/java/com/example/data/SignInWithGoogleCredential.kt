/*
 * Turns a Credential Manager credential into a Google ID token sign-in. A GoogleIdTokenCredential
 * is used directly, and a CustomCredential is parsed only when its type names a Google ID token.
 * Any other credential fails at once. The email is trimmed and lowercased, and a display name is
 * chosen before everything is passed to signInWithGoogleIdToken.
 */
package com.example.data

import androidx.credentials.Credential
import androidx.credentials.CustomCredential
import com.example.data.local.UserAccountEntity
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

internal suspend fun AuthenticationRepository.signInWithGoogleCredential(credential: Credential): Result<UserAccountEntity> {
        val googleCredential = credential as? GoogleIdTokenCredential
            ?: (credential as? CustomCredential)
            ?.takeIf {
                // Besides the two library type constants, any type containing "GOOGLE_ID_TOKEN" in
                // any case is accepted.
                it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ||
                    it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL ||
                    it.type.contains("GOOGLE_ID_TOKEN", ignoreCase = true)
            }
            ?.let { customCredential ->
                runCatching { GoogleIdTokenCredential.createFrom(customCredential.data) }
                    .getOrElse {
                    // This return leaves the whole function, so a malformed credential bundle
                    // produces a failure instead of falling through to the unsupported-type
                    // branch.
                    return Result.failure(IllegalArgumentException("Invalid Google ID token credential.", it))
                }
            }

        if (googleCredential == null) {
            return Result.failure(IllegalArgumentException("Unsupported credential type: ${credential.type}"))
        }

        val googleEmail = googleCredential.id.trim().lowercase()
        // The display name is the credential's name if not blank, then the non-blank given and
        // family names joined by a space (given "Ada" with a blank family name gives "Ada"), then
        // a name derived from the email.
        val googleDisplayName = googleCredential.displayName
            ?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(
                googleCredential.givenName?.takeIf { it.isNotBlank() },
                googleCredential.familyName?.takeIf { it.isNotBlank() }
            ).joinToString(" ").takeIf { it.isNotBlank() }
            ?: AuthRepository.deriveDisplayNameFromEmail(googleEmail)

        return signInWithGoogleIdToken(
            idToken = googleCredential.idToken,
            email = googleEmail,
            displayName = googleDisplayName
        )
    }
