/*
 * Talks to the HarakaPay mobile-money API: starts a USSD push that asks the customer for their PIN,
 * reads an order's status and the merchant balance. Requests go through a PaymentHttpTransport,
 * OkHttp unless another is given; every failure comes back as a failed Result.
 */
package com.example.data

import com.example.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PaymentService(
    private val transport: PaymentHttpTransport = okHttpTransport,
    private val baseUrl: String = BASE_URL
) {
    suspend fun initiateUssdPushPayment(phoneNumber: String, amount: Int, description: String): Result<HarakaPayStatusResponse> =
        call("POST", "/collect", JSONObject().put("phone", phoneNumber).put("amount", amount).put("description", description).toString())
            .map { it.toStatus() }

    suspend fun verifyOrderStatus(orderId: String): Result<HarakaPayStatusResponse> =
        call("GET", "/orders/$orderId", null).map { it.toStatus() }

    suspend fun getBalance(): Result<HarakaPayBalanceResponse> =
        call("GET", "/balance", null).map { HarakaPayBalanceResponse(it.optDouble("balance", 0.0), it.optString("currency", "TZS")) }

    private suspend fun call(method: String, path: String, body: String?): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val headers = mapOf("X-API-Key" to BuildConfig.HARAKAPAY_API_KEY, "Accept" to "application/json", "Content-Type" to "application/json")
            val response = transport.execute(method, baseUrl + path, headers, body)
            val json = runCatching { JSONObject(response.body) }.getOrElse { JSONObject() }
            // The service answers errors with {success: false, message}; its message is shown to the user.
            if (response.statusCode !in 200..299 || !json.optBoolean("success", true)) {
                throw IOException(json.optString("message").ifBlank { "HarakaPay HTTP ${response.statusCode}" })
            }
            json
        }
    }

    private fun JSONObject.toStatus() = HarakaPayStatusResponse(
        orderId = optString("orderId"),
        status = optString("status"),
        amountTzs = optInt("amount"),
        phone = optString("phone")
    )

    companion object {
        const val BASE_URL = "https://harakapay.example/api/v1"

        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        private val okHttpTransport = PaymentHttpTransport { method, url, headers, requestBody ->
            val request = Request.Builder().url(url)
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .method(method, requestBody?.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                PaymentHttpResponse(response.code, response.body?.string().orEmpty(), response.headers.toMap())
            }
        }
    }
}
