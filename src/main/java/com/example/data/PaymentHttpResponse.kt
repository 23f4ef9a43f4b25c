package com.example.data

/**
 * HTTP response returned by [PaymentHttpTransport].
 */
data class PaymentHttpResponse(
    val statusCode: Int,
    val body: String,
    val headers: Map<String, String> = emptyMap()
)
