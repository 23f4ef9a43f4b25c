package com.example.ui

import com.example.data.NeliSubscriptionManager
import com.example.data.PremiumSubscriptionState
import com.example.data.local.UserAccountEntity
import com.example.player.NeliCastManager
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class NeliViewModelSubscriptionCollector(
    private val hadLoggedInUser: Ref.BooleanRef,
    private val model: NeliViewModel
) : FlowCollector<Pair<UserAccountEntity?, PremiumSubscriptionState>> {
    override suspend fun emit(value: Pair<UserAccountEntity?, PremiumSubscriptionState>) {
        val (acct, sub) = value
        if (acct != null && acct.email.isNotBlank()) {
            hadLoggedInUser.element = true
            val subLinked = sub.linkedUserEmail
            val mismatch = !subLinked.equals(acct.email, ignoreCase = true) ||
                    sub.requiresPostPaymentAuth
            if (mismatch) {
                NeliSubscriptionManager.switchActiveAccount(
                    model.appContext,
                    acct.uid,
                    acct.email,
                    acct.realName
                )
            }
        } else if (acct == null) {
            val hadSession =
                hadLoggedInUser.element ||
                sub.linkedUserEmail.isNotBlank() ||
                sub.isFreeForeverAccount
            if (hadSession) {
                hadLoggedInUser.element = false
                NeliSubscriptionManager.switchActiveAccount(model.appContext, "", "", "")
            }
        }
        NeliCastManager.syncUserAndSubscriptionInfo(
            acct?.realName ?: "",
            acct?.email ?: "",
            if (acct != null) sub.planTitle else "",
            acct != null && sub.isActiveNow(),
            sub.deviceIpAddress
        )
    }
}
