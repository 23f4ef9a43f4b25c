/*
 * Lists the premium checkout stages in order, from choosing a plan to verified success.
 */
package com.example.ui.screens

enum class PremiumCheckoutStep {
    CHOOSE_PLAN,
    ENTER_PHONE,
    WAITING_VERIFICATION,
    VERIFIED_SUCCESS
}
