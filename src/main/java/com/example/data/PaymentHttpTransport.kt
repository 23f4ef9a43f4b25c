package com.example.data

import java.io.IOException

/**
 * Pluggable HTTP transport used for payment provider requests.
 */
fun interface PaymentHttpTransport {
    /**
     * Performs a synchronous HTTP request.
     *
     * @param method HTTP method.
     * @param url fully-qualified request URL.
     * @param headers header name -> value map.
     * @param requestBody request body.
     */
    @Throws(IOException::class)
    fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        requestBody: String?
    ): PaymentHttpResponse
}
