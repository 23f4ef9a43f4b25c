/*
 * A confirmed mobile-money payment as the admin analytics keep it.
 */
package com.example.data

data class HarakaPayTransactionRecord(
    val orderId: String,
    val phoneNumber: String,
    val amountTzs: Int,
    val planId: String,
    val timestampMs: Long
)
