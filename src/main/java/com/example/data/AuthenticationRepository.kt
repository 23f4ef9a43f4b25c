/*
 * The app's account entry point, built with a context and the DAO: the sign-in, sign-up, guest,
 * phone, Google and reset paths are its extensions in this package; the class itself holds what
 * they share (Firebase Auth, the Credential Manager step of Google sign-in) and the session
 * changes that are not sign-ins: phone sign-up, switching to a saved account, sign-out.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.example.BuildConfig
import com.example.data.local.NeliMediaDao
import com.example.data.local.UserAccountEntity
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import org.json.JSONObject

class AuthenticationRepository(val context: Context, val dao: NeliMediaDao) {

    sealed class CredentialManagerOutcome {
        data class Success(val account: UserAccountEntity) : CredentialManagerOutcome()

        object Cancelled : CredentialManagerOutcome()

        data class Failed(val message: String) : CredentialManagerOutcome()
    }

    // Null where Firebase is not set up in the app, so the callers go on without it.
    fun getFirebaseAuthOrNull(): FirebaseAuth? = runCatching { FirebaseAuth.getInstance() }.getOrNull()

    suspend fun signUpWithPhoneNumber(username: String, phoneNumber: String, password: String): Result<UserAccountEntity> =
        SignUpWithPhoneNumberBlock(username, phoneNumber, password, this)()

    suspend fun switchActiveSession(email: String): Result<UserAccountEntity> = SwitchActiveSessionBlock(email, this)()

    /** Logs every account out; a free-forever account gives this device's slot back first. */
    suspend fun signOut() {
        val current = dao.getActiveUserOnce()
        if (current != null && NeliFreeForeverAccountsManager.isFreeForeverUser(current)) {
            NeliFreeForeverAccountsManager.releaseDeviceOnLogout(context, current.email)
        }
        dao.logoutAllUsers()
    }

    /**
     * Asks Credential Manager for a Google ID token (only accounts already used with the app unless
     * [forceInteractive]) and signs in with it; without a credential, Firebase's own Google OAuth
     * flow is tried. The failure message is Credential Manager's.
     */
    suspend fun tryCredentialManagerGoogleSignIn(activity: Activity, forceInteractive: Boolean): CredentialManagerOutcome {
        // The OAuth client of the app's Firebase project, as the google-services resources name it,
        // else the build setting (neli.googleWebClientId), whose placeholder counts as none.
        val clientIdRes = activity.resources.getIdentifier("default_web_client_id", "string", activity.packageName)
        val clientId = if (clientIdRes != 0) activity.getString(clientIdRes)
            else BuildConfig.GOOGLE_WEB_CLIENT_ID.trim().takeUnless { it.startsWith("YOUR_") }.orEmpty()
        val failure = if (clientId.isBlank()) {
            "Google Sign-In is not set up in this build (no web client ID)."
        } else {
            try {
                val option = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(!forceInteractive)
                    .setServerClientId(clientId)
                    .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val response = CredentialManagerSignInCall(CredentialManager.create(activity), activity, request)()
                return signInWithGoogleCredential(response.credential).fold(
                    { CredentialManagerOutcome.Success(it) },
                    { CredentialManagerOutcome.Failed(it.message ?: "Google Sign-In failed.") }
                )
            } catch (e: GetCredentialCancellationException) {
                return CredentialManagerOutcome.Cancelled
            } catch (e: GetCredentialException) {
                e.message ?: "No Google account is available on this device."
            }
        }
        val auth = getFirebaseAuthOrNull() ?: return CredentialManagerOutcome.Failed(failure)
        val user = tryFirebaseOAuthGoogleSignInAuthResult(auth, activity, OAuthProvider.newBuilder("google.com").build())
            .getOrNull()?.user ?: return CredentialManagerOutcome.Failed(failure)
        val email = user.email?.trim()?.lowercase().orEmpty()
        val name = user.displayName?.takeIf { it.isNotBlank() } ?: AuthRepository.deriveDisplayNameFromEmail(email)
        val token = fetchFirebaseUserIdToken(user, false).orEmpty()
        return AuthRepository.signInWithGoogleAccount(context, dao, email, name, "", user.uid, token).fold(
            { CredentialManagerOutcome.Success(it) },
            { CredentialManagerOutcome.Failed(it.message ?: failure) }
        )
    }

    companion object {
        /** The Activity a UI context stands for, unwrapping ContextWrappers; null for the application. */
        fun findActivity(context: Context): Activity? {
            var current: Context? = context
            while (current is ContextWrapper) {
                if (current is Activity) return current
                current = current.baseContext
            }
            return null
        }

        /** The email and name claims of a Google ID token (a JWT); blanks when it cannot be read. */
        fun extractGoogleJwtClaims(idToken: String): Pair<String, String?> {
            val payload = googleJwtPayload(idToken) ?: return "" to null
            return payload.optString("email").trim().lowercase() to payload.optString("name").takeIf { it.isNotBlank() }
        }

        /** The claims of a Google ID token (a JWT) as JSON; null when it cannot be read. */
        fun googleJwtPayload(idToken: String): JSONObject? = runCatching {
            JSONObject(String(Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }.getOrNull()

        fun isRunningInRobolectricTest(): Boolean = Build.FINGERPRINT == "robolectric"
    }
}
