/*
 * Keeps paid subscriptions and payments in Supabase (PostgREST over OkHttp), so a package bought on
 * one device can be found again by the paying number or the account email: looks a subscription
 * up, tells whether any of a list of orders is recorded as paid, and records a verified payment
 * with its subscription. Every failure comes back as a failed Result.
 */
package com.example.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object NeliSupabaseSyncManager {
    const val SUPABASE_URL = "https://supabase.example/rest/v1"
    private const val SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** A row of the subscriptions table. */
    data class SupabaseSubscriptionRecord(
        val msisdn: String,
        val planType: String,
        val amountPaid: Double,
        val orderId: String,
        val activatedAtMs: Long,
        val expiresAtMs: Long,
        val userEmail: String = "",
        val firebaseUid: String = ""
    ) {
        // A recorded package counts only until its end; read again at every use.
        val isActive: Boolean get() = expiresAtMs > System.currentTimeMillis()
    }

    suspend fun querySubscriptionByPhone(phone: String): Result<SupabaseSubscriptionRecord?> =
        latestSubscription("msisdn", HarakaPayRepository.normalizeTzPhoneNumber(phone))

    suspend fun querySubscriptionByEmail(email: String): Result<SupabaseSubscriptionRecord?> =
        latestSubscription("user_email", email.trim().lowercase())

    /** The first of [orderIds] recorded as a completed payment, or null when none is. */
    suspend fun queryCompletedPaymentByOrderIds(orderIds: List<String>): Result<String?> {
        if (orderIds.isEmpty()) return Result.success(null)
        val ids = orderIds.joinToString(",", "(", ")") { "\"$it\"" }
        return get("payments?order_id=in.${enc(ids)}&status=eq.COMPLETED").map { rows ->
            val paid = (0 until rows.length()).map { rows.getJSONObject(it).optString("order_id") }.toSet()
            orderIds.firstOrNull { it in paid }
        }
    }

    suspend fun syncSubscriptionAndPaymentNow(
        msisdn: String,
        planType: String,
        amountTzs: Int,
        orderId: String,
        activatedAtMs: Long,
        expiresAtMs: Long,
        userEmail: String,
        firebaseUid: String,
        transactionRef: String
    ): Result<Unit> = runCatching {
        val phone = HarakaPayRepository.normalizeTzPhoneNumber(msisdn)
        // One subscription row per number, replaced by the newest package.
        post("subscriptions?on_conflict=msisdn", JSONObject()
            .put("msisdn", phone).put("plan_type", planType).put("amount_tzs", amountTzs).put("order_id", orderId)
            .put("activated_at_ms", activatedAtMs).put("expires_at_ms", expiresAtMs)
            .put("user_email", userEmail.trim().lowercase()).put("firebase_uid", firebaseUid)).getOrThrow()
        post("payments?on_conflict=order_id", JSONObject()
            .put("order_id", orderId).put("msisdn", phone).put("amount_tzs", amountTzs).put("status", "COMPLETED")
            .put("transaction_ref", transactionRef).put("paid_at_ms", activatedAtMs)).getOrThrow()
    }

    private suspend fun latestSubscription(column: String, value: String): Result<SupabaseSubscriptionRecord?> =
        get("subscriptions?$column=eq.${enc(value)}&order=expires_at_ms.desc&limit=1").map { rows ->
            rows.optJSONObject(0)?.let {
                SupabaseSubscriptionRecord(
                    msisdn = it.optString("msisdn"),
                    planType = it.optString("plan_type"),
                    amountPaid = it.optDouble("amount_tzs", 0.0),
                    orderId = it.optString("order_id"),
                    activatedAtMs = it.optLong("activated_at_ms"),
                    expiresAtMs = it.optLong("expires_at_ms"),
                    userEmail = it.optString("user_email"),
                    firebaseUid = it.optString("firebase_uid")
                )
            }
        }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    private suspend fun get(pathAndQuery: String): Result<JSONArray> =
        execute(Request.Builder().url("$SUPABASE_URL/$pathAndQuery").get()).map { JSONArray(it) }

    private suspend fun post(pathAndQuery: String, row: JSONObject): Result<String> =
        execute(Request.Builder().url("$SUPABASE_URL/$pathAndQuery")
            .header("Prefer", "resolution=merge-duplicates")
            .post(row.toString().toRequestBody("application/json".toMediaType())))

    private suspend fun execute(builder: Request.Builder): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val request = builder.header("apikey", SUPABASE_ANON_KEY).header("Authorization", "Bearer $SUPABASE_ANON_KEY").build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Supabase HTTP ${response.code}")
                response.body?.string().orEmpty()
            }
        }
    }
}
