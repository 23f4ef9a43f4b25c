/*
 * The app's way to HarakaPay: USSD push for a plan, order status, merchant balance, and the
 * Tanzanian phone numbers they take, always in the 255XXXXXXXXX form.
 */
package com.example.data

object HarakaPayRepository {
    private val service = PaymentService()

    suspend fun collectPayment(phoneNumber: String, amountTzs: Int, planTitle: String): Result<HarakaPayStatusResponse> =
        service.initiateUssdPushPayment(normalizeTzPhoneNumber(phoneNumber), amountTzs, planTitle)

    suspend fun checkOrderStatus(orderId: String): Result<HarakaPayStatusResponse> = service.verifyOrderStatus(orderId)

    suspend fun getBalance(): Result<HarakaPayBalanceResponse> = service.getBalance()

    /** 0712345678, 712345678, +255 712 345 678 and 255712345678 all become 255712345678. */
    fun normalizeTzPhoneNumber(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when {
            digits.startsWith("255") -> digits
            digits.startsWith("0") && digits.length == 10 -> "255" + digits.drop(1)
            digits.length == 9 -> "255$digits"
            else -> digits
        }
    }

    // Tanzanian mobile numbers start with 6 or 7 after the country code.
    fun isValidTzPhoneNumber(normalized: String): Boolean = Regex("^255[67]\\d{8}$").matches(normalized)
}
