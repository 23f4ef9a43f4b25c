package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.standins.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** USSD push, verification and activation of a package, as the payment popup runs them. */
@RunWith(RobolectricTestRunner::class)
class PremiumPaymentTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun freeUser() {
        StandIns.start()
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState())
    }

    private fun pushUssd(plan: SubscriptionPlanType = SubscriptionPlanType.DAILY): String = runBlocking {
        val order = HarakaPayRepository.collectPayment("0712345678", plan.amountTzs, "Nelitv ${plan.titleSwahili} VIP").getOrThrow()
        NeliSubscriptionManager.savePendingOrder(context, plan, "0712345678", order.orderId)
        order.orderId
    }

    @Test
    fun ussdPushLeavesTheUserUnpaidAndTheOrderPending() = runBlocking {
        val orderId = pushUssd()
        val status = HarakaPayRepository.checkOrderStatus(orderId).getOrThrow()
        assertFalse(status.isCompleted)
        assertEquals("PENDING", status.status)
        val state = NeliSubscriptionManager.subscriptionState.value
        assertTrue(state.isPending)
        assertEquals(orderId, state.pendingOrderId)
        assertEquals("255712345678", state.pendingPhone)
        assertFalse(NeliSubscriptionManager.isPremiumMemberActive(context))
    }

    @Test
    fun paidOrderMakesPremiumActiveUntilItsExpiryAndNotAfter() = runBlocking {
        val orderId = pushUssd()
        StandIns.markHarakaPayOrderPaid(orderId)
        assertTrue(HarakaPayRepository.checkOrderStatus(orderId).getOrThrow().isCompleted)

        val state = NeliSubscriptionManager.activateVerifiedSubscription(context, SubscriptionPlanType.DAILY, "0712345678", orderId)
        assertTrue(state.isActiveNow())
        assertTrue(NeliSubscriptionManager.isPremiumMemberActive(context))
        assertFalse(NeliSubscriptionManager.subscriptionState.value.isPending)
        assertEquals(SubscriptionPlanType.DAILY.durationMs, state.expiresAtMs - state.activatedAtMs)

        // The lock rule reads the package at the given moment: open before the expiry, closed at it.
        NeliAdminManager.applyCloudChannelLocks(context, false, setOf("sports1"), emptySet())
        assertFalse(NeliAdminManager.isChannelLockedForUser("sports1", nowMs = state.expiresAtMs - 1))
        assertTrue(NeliAdminManager.isChannelLockedForUser("sports1", nowMs = state.expiresAtMs))

        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, state.copy(expiresAtMs = System.currentTimeMillis() + 50))
        Thread.sleep(100)
        assertFalse(NeliSubscriptionManager.isPremiumMemberActive(context))
        assertFalse(NeliSubscriptionManager.subscriptionState.value.isVerified)
    }

    @Test
    fun aVerifiedOrderCountsOnceAndANewOneAddsItsDaysAfterTheRunningPackage() = runBlocking {
        val first = pushUssd().also { StandIns.markHarakaPayOrderPaid(it) }
        val daily = NeliSubscriptionManager.activateVerifiedSubscription(context, SubscriptionPlanType.DAILY, "0712345678", first)
        assertEquals(daily, NeliSubscriptionManager.activateVerifiedSubscription(context, SubscriptionPlanType.DAILY, "0712345678", first))

        val second = pushUssd(SubscriptionPlanType.WEEKLY).also { StandIns.markHarakaPayOrderPaid(it) }
        val stacked = NeliSubscriptionManager.activateVerifiedSubscription(context, SubscriptionPlanType.WEEKLY, "0712345678", second)
        assertEquals(daily.expiresAtMs + SubscriptionPlanType.WEEKLY.durationMs, stacked.expiresAtMs)
    }

    @Test
    fun paymentRecordedInSupabaseIsFoundByOrderAndNumberAndOnlyAnUnexpiredOneActivates() = runBlocking {
        val now = System.currentTimeMillis()
        NeliSupabaseSyncManager.syncSubscriptionAndPaymentNow(
            msisdn = "0754000111", planType = "WEEKLY", amountTzs = 3000, orderId = "HP-SB-1",
            activatedAtMs = now, expiresAtMs = now + SubscriptionPlanType.WEEKLY.durationMs,
            userEmail = "", firebaseUid = "", transactionRef = "HPAY-HP-SB-1"
        ).getOrThrow()
        assertEquals("HP-SB-1", NeliSupabaseSyncManager.queryCompletedPaymentByOrderIds(listOf("HP-NONE", "HP-SB-1")).getOrThrow())
        assertNull(NeliSupabaseSyncManager.queryCompletedPaymentByOrderIds(listOf("HP-NONE")).getOrThrow())

        val record = NeliSupabaseSyncManager.querySubscriptionByPhone("+255 754 000 111").getOrThrow()!!
        assertTrue(record.isActive)
        assertTrue(NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(context, record).isActiveNow())

        val expired = record.copy(expiresAtMs = now - 1)
        assertFalse(NeliSubscriptionManager.activateVerifiedSubscriptionFromSupabase(context, expired).isActiveNow())
        assertFalse(NeliSubscriptionManager.isPremiumMemberActive(context))
    }

    @Test
    fun removingTheSavedNumberClearsItAndStopsTheRestoreByPhone() {
        NeliSubscriptionManager.restoreSubscriptionFromCloud(context, PremiumSubscriptionState(phoneNumber = "255712345678"))
        NeliSubscriptionManager.removeSavedPaymentNumber(context)
        assertEquals("", NeliSubscriptionManager.subscriptionState.value.phoneNumber)
        assertTrue(NeliSubscriptionManager.isNumberManuallyRemoved(context))
    }
}
