/*
 * Holds one mobile money network's transaction count, total amount in TZS and percentage share.
 */
package com.example.data

data class MobileMoneyNetworkStat(
    val networkName: String,
    val transactionsCount: Int,
    val totalAmountTzs: Long,
    val sharePercent: Int
)
