/*
 * Stand-in for the Firebase Auth client: the members the app calls, with no Google server behind
 * them. Google and provider sign-ins are refused, so no user is ever signed in here and the
 * callers' own failure paths run; a reset mail cannot be sent for an account that does not exist.
 */
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    // Every sign-in below is refused, so there is never a current user.
    val currentUser: FirebaseUser? = null

    // A provider sign-in is refused at once, so none is ever left pending.
    val pendingAuthResult: Task<AuthResult>? = null

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        Tasks.forException(IllegalStateException("No ${credential.provider} server to verify the credential"))

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        Tasks.forException(IllegalStateException("No sign-in provider server is reachable"))

    // No account is ever created through this stand-in, so no address has one to reset.
    fun sendPasswordResetEmail(email: String): Task<Void> =
        Tasks.forException(IllegalArgumentException("There is no user record for $email"))

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

abstract class FirebaseUser {
    abstract val uid: String
    abstract val email: String?
    abstract val displayName: String?

    abstract fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult>

    abstract fun updateProfile(request: UserProfileChangeRequest): Task<Void>
}

interface AuthResult {
    val user: FirebaseUser?
}

class GetTokenResult(val token: String?)

class AuthCredential internal constructor(val provider: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com")
}

// The provider of a Firebase OAuth sign-in (Google's is "google.com").
class OAuthProvider private constructor(val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        fun build(): OAuthProvider = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String): Builder = Builder(providerId)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(name: String?): Builder = apply { displayName = name }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName)
    }
}
