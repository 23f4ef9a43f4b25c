/*
 * Asks HarakaPay for each order id in list order and returns at the first completed one. A failure
 * is recorded only for index 0, the latest order.
 */
package com.example.ui.components

import com.example.data.HarakaPayRepository
import com.example.data.HarakaPayStatusResponse

/**
 * Checks each tracked order id with HarakaPay.
 * Returns Triple(
 *   completedOrderId,      // the completed order id; "" if HarakaPay answered but nothing is completed, null if it never answered
 *   latestOrderFailed,     // true when the first order id in the list reports a failed status
 *   latestRawId            // the status reported for that failed order, to display in UI
 * )
 */
internal suspend fun checkHarakaPayStatuses(
    orderIdsSnapshot: List<String>
): Triple<String?, Boolean, String> {
    var latestFailed = false
    var latestRawId = ""
    var responded = false
    for ((index, orderId) in orderIdsSnapshot.withIndex()) {
        // A call that fails becomes null through getOrNull and is skipped, so one bad id does not
        // stop the loop.
        val mappedStatus = HarakaPayRepository.checkOrderStatus(orderId).getOrNull()
        if (mappedStatus != null) {
            responded = true
            if (mappedStatus.isCompleted) return Triple(orderId, false, "")
            // For ids [a, b] where a has failed and b is pending, the result is Triple("", true,
            // status of a).
            if (index == 0 && mappedStatus.isFailed) {
                latestFailed = true
                latestRawId = mappedStatus.status
            }
        }
    }
    // The first element is null only when no call answered, which includes an empty list.
    return Triple(if (responded) "" else null, latestFailed, latestRawId)
}
