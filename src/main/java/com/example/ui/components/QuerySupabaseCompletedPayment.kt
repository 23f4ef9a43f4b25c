package com.example.ui.components

import com.example.data.NeliSupabaseSyncManager

/**
 * Asks Supabase for a completed payment among the tracked order ids.
 */
internal suspend fun querySupabaseCompletedPayment(
    orderIdsSnapshot: List<String>
): Result<String?> = NeliSupabaseSyncManager.queryCompletedPaymentByOrderIds(orderIdsSnapshot)
