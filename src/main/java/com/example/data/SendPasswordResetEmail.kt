/*
 * Requests a password-reset email through two channels in order: the Firebase Auth SDK, then the
 * Identity Toolkit REST endpoint when the SDK is absent or reports failure. Only a malformed
 * address yields a failed Result, so callers cannot tell whether mail went out.
 */
package com.example.data

import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Sends a password-reset email to [email] using Firebase Auth when configured; if that is unavailable or fails,
 * tries the Web API (`sendOobCode`). Returns success for any valid address, whether or not the email was sent.
 */
suspend fun AuthenticationRepository.sendPasswordResetEmail(email: String): Result<Unit> {
    val trimmedEmail = email.trim().lowercase()
    if (!trimmedEmail.contains("@") || !trimmedEmail.contains(".")) {
        return Result.failure(IllegalArgumentException("Please enter a valid email address."))
    }
    val auth = getFirebaseAuthOrNull()
    if (auth != null) {
        // A thrown exception other than cancellation becomes false here, so control falls through to the REST attempt.
        val sent = runCatching {
            suspendCancellableCoroutine { cont ->
                auth.sendPasswordResetEmail(trimmedEmail).addOnCompleteListener { task ->
                    if (cont.isActive) cont.resume(task.isSuccessful)
                }
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
        if (sent) return Result.success(Unit)
    }
    val apiKey = AuthRepository.resolveApiKey(context)
    // A blank key skips the REST call entirely.
    if (apiKey.isNotBlank()) {
        runCatching {
            val endpoint = "https://identitytoolkit.googleapis.com/v1/accounts:sendOobCode?key=$apiKey"
            val payload = JSONObject().apply {
                put("requestType", "PASSWORD_RESET")
                put("email", trimmedEmail)
            }
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // Opening the output stream connects, and reading responseCode waits for the reply,
            // both bounded by the 8000 ms timeouts.
            try {
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                // This return leaves the whole function; non-2xx codes and thrown exceptions fall
                // through to the final success.
                if (connection.responseCode in 200..299) return Result.success(Unit)
            } finally {
                connection.disconnect()
            }
        }.onFailure { }
    }
    // Failures of either channel are not reported to the caller.
    return Result.success(Unit)
}
