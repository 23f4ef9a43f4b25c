/*
 * The premium packages a user can buy by mobile money: one day, one week or one month, each with
 * its id (sent to Supabase), price in TZS, Swahili title and length.
 */
package com.example.data

import java.util.Locale

enum class SubscriptionPlanType(
    val id: String,
    val amountTzs: Int,
    val titleSwahili: String,
    val durationLabel: String,
    val durationDays: Int
) {
    DAILY("DAILY", 1000, "Siku 1", "saa 24", 1),
    WEEKLY("WEEKLY", 3000, "Wiki 1", "siku 7", 7),
    MONTHLY("MONTHLY", 10000, "Mwezi 1", "siku 30", 30);

    // "TSh 1,000", as the plan tiles print the prices.
    val priceFormatted: String get() = "TSh " + String.format(Locale.US, "%,d", amountTzs)

    val durationMs: Long get() = durationDays * 86_400_000L
}
