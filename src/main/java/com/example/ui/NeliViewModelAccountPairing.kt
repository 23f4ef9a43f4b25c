package com.example.ui

import com.example.data.PremiumSubscriptionState
import com.example.data.local.UserAccountEntity

/** Pairs a local account row with the current subscription snapshot. */
internal fun pairAccountWithSubscription(
    account: UserAccountEntity?,
    state: PremiumSubscriptionState,
): Pair<UserAccountEntity?, PremiumSubscriptionState> = account to state
