/*
 * Lists the quick-pay popup steps, from choosing a plan to verifying payment.
 */
package com.example.ui.components

internal enum class QuickPayPopupStep {
    SELECT_PLAN,
    ENTER_PHONE,
    ENTER_PAID_NUMBER,
    VERIFY_PAYMENT
}
