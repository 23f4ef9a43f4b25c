/*
 * Wraps one Credential Manager request. Invoking it runs getCredential for the given activity on
 * the main dispatcher and suspends until the response arrives, and any exception from the call
 * reaches the caller.
 */
package com.example.data

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CredentialManagerSignInCall(
    private val credentialManager: CredentialManager,
    private val activity: Activity,
    private val request: GetCredentialRequest
) {
    suspend operator fun invoke(): GetCredentialResponse {
        return withContext(Dispatchers.Main) {
            credentialManager.getCredential(activity, request)
        }
    }
}
