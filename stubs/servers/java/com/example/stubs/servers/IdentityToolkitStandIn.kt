/*
 * Stands in for Firebase Auth's REST API (identitytoolkit.googleapis.com/v1/accounts:*): keeps the
 * accounts registered through it (signUp) and answers signInWithPassword, lookup, update
 * (displayName, password), sendOobCode (PASSWORD_RESET: a reset code for a known email) and
 * resetPassword (that code and a new password), with Firebase's error messages. Calls without a
 * key are refused.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object IdentityToolkitStandIn : HttpHandler {
    private class Account(val localId: String, var email: String, var passwordHash: String, var displayName: String)

    private val accounts = mutableMapOf<String, Account>()
    private val idTokens = mutableMapOf<String, Account>()
    private val resetCodes = mutableMapOf<String, Account>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        if (exchange.query()["key"].isNullOrBlank()) return error(exchange, "API key not valid. Please pass a valid API key.")
        val body = runCatching { JSONObject(exchange.bodyText()) }.getOrElse { JSONObject() }
        val email = body.optString("email").trim().lowercase()
        when (exchange.requestURI.path.removePrefix("/v1/accounts:")) {
            "signUp" -> {
                if (!email.contains('@')) return error(exchange, "INVALID_EMAIL")
                if (accounts.containsKey(email)) return error(exchange, "EMAIL_EXISTS")
                if (body.optString("password").length < 6) return error(exchange, "WEAK_PASSWORD : Password should be at least 6 characters")
                val account = Account(UUID.randomUUID().toString().replace("-", "").take(28), email, hash(body.optString("password")), body.optString("displayName"))
                accounts[email] = account
                exchange.json(session(account))
            }
            "signInWithPassword" -> {
                val account = accounts[email]
                if (account == null || account.passwordHash != hash(body.optString("password"))) return error(exchange, "INVALID_LOGIN_CREDENTIALS")
                exchange.json(session(account).put("registered", true))
            }
            "lookup" -> {
                val account = idTokens[body.optString("idToken")] ?: return error(exchange, "INVALID_ID_TOKEN")
                exchange.json(JSONObject().put("users", JSONArray().put(profile(account))))
            }
            "update" -> {
                val account = idTokens[body.optString("idToken")] ?: return error(exchange, "INVALID_ID_TOKEN")
                if (body.has("displayName")) account.displayName = body.optString("displayName")
                if (body.has("password")) account.passwordHash = hash(body.optString("password"))
                exchange.json(profile(account).apply { if (body.optBoolean("returnSecureToken")) session(account).let { s -> put("idToken", s.get("idToken")) } })
            }
            "sendOobCode" -> {
                if (body.optString("requestType") != "PASSWORD_RESET") return error(exchange, "INVALID_REQ_TYPE")
                val account = accounts[email] ?: return error(exchange, "EMAIL_NOT_FOUND")
                resetCodes[UUID.randomUUID().toString()] = account
                exchange.json(JSONObject().put("email", email))
            }
            "resetPassword" -> {
                val account = resetCodes[body.optString("oobCode")] ?: return error(exchange, "INVALID_OOB_CODE")
                if (body.has("newPassword")) {
                    account.passwordHash = hash(body.optString("newPassword"))
                    resetCodes.remove(body.optString("oobCode"))
                }
                exchange.json(JSONObject().put("email", account.email).put("requestType", "PASSWORD_RESET"))
            }
            else -> exchange.respond(404, "not found")
        }
    }

    /** Test code only: the reset codes sent to [email] (what the user would read in the mail). */
    @JvmStatic
    @Synchronized
    fun resetCodesFor(email: String): List<String> = resetCodes.filterValues { it.email == email.lowercase() }.keys.toList()

    private fun session(account: Account): JSONObject {
        val idToken = UUID.randomUUID().toString()
        idTokens[idToken] = account
        return profile(account).put("idToken", idToken).put("refreshToken", UUID.randomUUID().toString()).put("expiresIn", "3600")
    }

    private fun profile(account: Account) =
        JSONObject().put("localId", account.localId).put("email", account.email).put("displayName", account.displayName)

    private fun hash(password: String) = MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun error(exchange: HttpExchange, message: String) =
        exchange.json(JSONObject().put("error", JSONObject().put("code", 400).put("message", message)
            .put("errors", JSONArray().put(JSONObject().put("message", message).put("domain", "global").put("reason", "invalid")))), 400)
}
