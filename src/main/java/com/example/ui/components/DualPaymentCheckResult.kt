/*
 * Represents a payment check's outcome as either a verified paid order or an unpaid state.
 */
package com.example.ui.components

import com.example.data.NeliSupabaseSyncManager

sealed interface DualPaymentCheckResult {
    data class VerifiedPaid(
        val verifiedOrderId: String,
        val supabaseRecord: NeliSupabaseSyncManager.SupabaseSubscriptionRecord? = null
    ) : DualPaymentCheckResult
    /**
     * Defaults mean plainly unpaid: no failed order and no source errors.
     */
    data class NotYetPaid(
        val latestOrderFailed: Boolean = false,
        val failedStatusLabel: String = "",
        val bothSourcesErrored: Boolean = false
    ) : DualPaymentCheckResult
}
