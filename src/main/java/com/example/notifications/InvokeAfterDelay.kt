/*
 * Suspends the caller for 4.5 seconds, then calls the completion callback.
 */
package com.example.notifications

import kotlinx.coroutines.delay

internal suspend fun invokeAfterDelay(onComplete: () -> Unit) {
    delay(4_500)
    onComplete()
}
