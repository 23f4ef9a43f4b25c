/*
 * The stateless auth back end behind AuthenticationRepository: email accounts through Firebase
 * Auth's REST API (identitytoolkit) when the build has an API key, else checked on the device
 * against the stored password hash; the stored account is the session (one logged in at a time).
 * The user directory (username to email), profiles and presence live in the Realtime Database,
 * written over its REST API.
 */
package com.example.data

import android.content.Context
import com.example.BuildConfig
import com.example.data.local.NeliMediaDao
import com.example.data.local.UserAccountEntity
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AuthRepository {
    private const val IDENTITY_TOOLKIT = "https://identitytoolkit.googleapis.com/v1"

    // The same database as NeliFirebaseSyncManager.RTDB_URL.
    internal const val RTDB_URL = "https://sample-project-rtdb.example"

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    sealed class RemoteAuthOutcome {
        data class Success(val account: UserAccountEntity) : RemoteAuthOutcome()

        data class AuthRejected(val userMessage: String) : RemoteAuthOutcome()

        // No answer, or a server error: the caller goes on with the account on the device.
        object Unavailable : RemoteAuthOutcome()
    }

    // The username update itself lives in UpdateUsername.kt; callers reach it here, context first.
    suspend fun updateUsername(context: Context, dao: NeliMediaDao, newUsername: String): Result<UserAccountEntity> =
        com.example.data.updateUsername(newUsername, dao, context)

    suspend fun signInWithEmailAndPassword(
        context: Context,
        dao: NeliMediaDao,
        email: String,
        password: String
    ): Result<UserAccountEntity> {
        val cleanEmail = email.trim().lowercase()
        val existing = dao.getAccountByEmail(cleanEmail)
        val apiKey = resolveApiKey(context)
        val remote = if (apiKey.isBlank()) RemoteAuthOutcome.Unavailable else remoteAccount(
            "$IDENTITY_TOOLKIT/accounts:signInWithPassword?key=$apiKey",
            JSONObject().put("email", cleanEmail).put("password", password).put("returnSecureToken", true)
        )
        val account = when {
            remote is RemoteAuthOutcome.Success -> (existing ?: remote.account).copy(
                realName = existing?.realName ?: remote.account.realName.ifBlank { deriveDisplayNameFromEmail(cleanEmail) },
                email = cleanEmail,
                idToken = remote.account.idToken,
                isVerified = true
            )
            // An account registered while the server could not be reached exists only here, so a
            // refusal still lets its own password in.
            existing != null && passwordMatches(password, existing.passwordHash) -> existing
            remote is RemoteAuthOutcome.AuthRejected -> return Result.failure(IllegalArgumentException(remote.userMessage))
            existing == null -> return Result.failure(IllegalArgumentException("Account not found for $cleanEmail. Please Sign Up."))
            else -> return Result.failure(IllegalArgumentException("Incorrect password. Please try again."))
        }
        if (NeliFreeForeverAccountsManager.isFreeForeverEmail(cleanEmail)) {
            val quota = NeliFreeForeverAccountsManager.verifyAndRegisterDeviceLogin(context, cleanEmail)
            if (quota.isFailure) return Result.failure(quota.exceptionOrNull()!!)
        }
        return Result.success(logIn(dao, account.copy(passwordHash = hashPassword(password))))
    }

    suspend fun signUpWithEmailAndPassword(
        context: Context,
        dao: NeliMediaDao,
        fullName: String,
        email: String,
        password: String
    ): Result<UserAccountEntity> = com.example.data.signUpWithEmailAndPassword(fullName, email, password, context, dao)

    /** Finds or makes the device's account for a Google email and logs it in with its tokens. */
    suspend fun signInWithGoogleAccount(
        context: Context,
        dao: NeliMediaDao,
        email: String,
        displayName: String,
        idToken: String,
        firebaseUid: String,
        firebaseIdToken: String
    ): Result<UserAccountEntity> {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank()) {
            return Result.failure(IllegalArgumentException("The Google account gave no email address."))
        }
        val existing = dao.getAccountByEmail(cleanEmail)
        val account = (existing ?: UserAccountEntity(
            uid = firebaseUid.ifBlank { "google_" + sha256(cleanEmail).take(16) },
            email = cleanEmail
        )).copy(
            realName = displayName.trim().ifBlank { existing?.realName ?: deriveDisplayNameFromEmail(cleanEmail) },
            firebaseToken = idToken.ifBlank { existing?.firebaseToken.orEmpty() },
            idToken = firebaseIdToken.ifBlank { existing?.idToken.orEmpty() },
            isVerified = true
        )
        if (NeliFreeForeverAccountsManager.isFreeForeverEmail(cleanEmail)) {
            val quota = NeliFreeForeverAccountsManager.verifyAndRegisterDeviceLogin(context, cleanEmail)
            if (quota.isFailure) return Result.failure(quota.exceptionOrNull()!!)
        }
        val loggedIn = logIn(dao, account)
        syncUserDirectoryToFirebaseRtdb(loggedIn.uid, loggedIn.realName, loggedIn.email, loggedIn.idToken)
        return Result.success(loggedIn)
    }

    // Every other account is logged out first, so the stored row is the only session.
    private suspend fun logIn(dao: NeliMediaDao, account: UserAccountEntity): UserAccountEntity {
        val now = System.currentTimeMillis()
        val loggedIn = account.copy(isActive = true, isLoggedIn = true, updatedAt = now, lastLoginAt = now)
        dao.logoutAllUsers()
        dao.upsertUserAccount(loggedIn)
        return loggedIn
    }

    /**
     * An email stays itself; a username is looked up by its key among the device's accounts, then
     * in the user directory. Null when nothing matches.
     */
    suspend fun resolveEmailForLoginIdentifier(dao: NeliMediaDao, loginId: String): String? {
        val id = loginId.trim()
        if (id.contains("@")) return id.lowercase()
        val key = normalizeUsernameKey(id)
        if (key.isBlank()) return null
        dao.observeAllUserAccounts().first().firstOrNull { normalizeUsernameKey(it.realName) == key }?.let { return it.email }
        val entry = send("GET", "$RTDB_URL/user_directory/$key.json", null)?.takeIf { it.first in 200..299 }?.second
        return runCatching { JSONObject(entry!!).getString("email") }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** "asha.juma@x.tz" gives "Asha Juma". */
    fun deriveDisplayNameFromEmail(email: String): String =
        email.substringBefore('@').split('.', '_', '-', '+').filter { it.isNotBlank() }
            .joinToString(" ") { part -> part.replaceFirstChar { it.uppercaseChar() } }
            .ifBlank { "User" }

    /** The key a username is known by: lower case, spaces as underscores, only a-z, 0-9 and _. */
    fun normalizeUsernameKey(name: String): String =
        name.trim().lowercase().replace(Regex("\\s+"), "_").replace(Regex("[^a-z0-9_]"), "")

    /** The build's Firebase Web API key; blank while the build carries the placeholder. */
    fun resolveApiKey(context: Context): String =
        BuildConfig.FIREBASE_API_KEY.takeUnless { it.isBlank() || it.startsWith("YOUR_") }.orEmpty()

    fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * A stored password: "pbkdf2:<salt hex>:<PBKDF2-HMAC-SHA256 hex>", salted per account. The slow
     * derivation runs off the caller's thread (sign-in is started from the main thread).
     */
    suspend fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String =
        withContext(Dispatchers.Default) {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded
            "pbkdf2:" + salt.joinToString("") { "%02x".format(it) } + ":" + key.joinToString("") { "%02x".format(it) }
        }

    /** Also reads a hash stored before salting (plain SHA-256); signing in stores it salted. */
    suspend fun passwordMatches(password: String, stored: String): Boolean {
        val salt = stored.split(':').takeIf { it.size == 3 && it[0] == "pbkdf2" }?.get(1) ?: return stored == sha256(password)
        return MessageDigest.isEqual(hashPassword(password, salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).toByteArray(), stored.toByteArray())
    }

    suspend fun registerRemoteAccount(apiKey: String, name: String, email: String, password: String): RemoteAuthOutcome {
        val outcome = remoteAccount(
            "$IDENTITY_TOOLKIT/accounts:signUp?key=$apiKey",
            JSONObject().put("email", email).put("password", password).put("returnSecureToken", true)
        )
        if (outcome !is RemoteAuthOutcome.Success) return outcome
        postJson(
            "$IDENTITY_TOOLKIT/accounts:update?key=$apiKey",
            JSONObject().put("idToken", outcome.account.idToken).put("displayName", name).put("returnSecureToken", false).toString()
        )
        return RemoteAuthOutcome.Success(outcome.account.copy(realName = name))
    }

    // The account of a signUp or signInWithPassword answer; Firebase's error code becomes the message.
    private suspend fun remoteAccount(url: String, payload: JSONObject): RemoteAuthOutcome {
        val (code, body) = send("POST", url, payload.toString()) ?: return RemoteAuthOutcome.Unavailable
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return RemoteAuthOutcome.Unavailable
        if (code !in 200..299) {
            val error = json.optJSONObject("error")?.optString("message").orEmpty()
            return when {
                code >= 500 || error.isBlank() -> RemoteAuthOutcome.Unavailable
                error.startsWith("EMAIL_EXISTS") -> RemoteAuthOutcome.AuthRejected("An account with this email already exists. Please sign in.")
                error.startsWith("WEAK_PASSWORD") -> RemoteAuthOutcome.AuthRejected("Password must be at least 6 characters.")
                error.startsWith("INVALID_LOGIN_CREDENTIALS") || error.startsWith("INVALID_PASSWORD") || error.startsWith("EMAIL_NOT_FOUND") ->
                    RemoteAuthOutcome.AuthRejected("Incorrect email or password.")
                else -> RemoteAuthOutcome.AuthRejected(error)
            }
        }
        return RemoteAuthOutcome.Success(
            UserAccountEntity(
                uid = json.optString("localId"),
                realName = json.optString("displayName"),
                email = json.optString("email"),
                idToken = json.optString("idToken")
            )
        )
    }

    /** Files the username under its key (and drops the old name's key) in the user directory. */
    suspend fun syncUserDirectoryToFirebaseRtdb(
        newUid: String,
        newRealName: String,
        newEmail: String,
        idToken: String = "",
        oldRealName: String = ""
    ) {
        val key = normalizeUsernameKey(newRealName)
        if (key.isBlank()) return
        val entry = JSONObject().put("uid", newUid).put("email", newEmail).put("realName", newRealName)
            .put("updatedAt", System.currentTimeMillis())
        send("PUT", rtdb("user_directory/$key", idToken), entry.toString())
        val oldKey = normalizeUsernameKey(oldRealName)
        if (oldKey.isNotBlank() && oldKey != key) send("DELETE", rtdb("user_directory/$oldKey", idToken), null)
    }

    suspend fun postJson(url: String, body: String): String? =
        send("POST", url, body)?.takeIf { it.first in 200..299 }?.second

    suspend fun saveRemoteUserProfile(uid: String, realName: String, email: String, idToken: String) {
        val profile = JSONObject().put("realName", realName).put("email", email).put("updatedAt", System.currentTimeMillis())
        send("PATCH", rtdb("users/$uid/profile", idToken), profile.toString())
    }

    suspend fun updateRealtimePresence(uid: String, realName: String, idToken: String) {
        val presence = JSONObject().put("realName", realName).put("online", true).put("lastSeen", System.currentTimeMillis())
        send("PATCH", rtdb("presence/$uid", idToken), presence.toString())
    }

    private fun rtdb(path: String, idToken: String): String =
        "$RTDB_URL/$path.json" + if (idToken.isNotBlank()) "?auth=$idToken" else ""

    /** The status and body of a JSON request, or null when the server cannot be reached. */
    internal suspend fun send(method: String, url: String, body: String?): Pair<Int, String>? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url(url)
                .method(method, body?.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        }.getOrNull()
    }
}
