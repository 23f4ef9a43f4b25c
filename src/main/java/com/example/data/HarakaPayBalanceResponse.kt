/*
 * The merchant balance HarakaPay reports for the admin revenue view.
 */
package com.example.data

data class HarakaPayBalanceResponse(
    val balance: Double,
    val currency: String = "TZS"
)
