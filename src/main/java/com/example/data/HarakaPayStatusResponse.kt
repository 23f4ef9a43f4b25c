/*
 * One HarakaPay order as the billing service reports it, after a USSD push or a status query.
 */
package com.example.data

data class HarakaPayStatusResponse(
    val orderId: String,
    val status: String,
    val amountTzs: Int = 0,
    val phone: String = ""
) {
    // Only the service's own COMPLETED state counts as paid; PENDING and anything else do not.
    val isCompleted: Boolean get() = status.equals("COMPLETED", ignoreCase = true)
    val isFailed: Boolean get() = status.equals("FAILED", ignoreCase = true)
}
