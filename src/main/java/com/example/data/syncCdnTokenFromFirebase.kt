/*
 * Syncs backend state under tokenSyncMutex, so callers run one at a time. It returns true when a
 * token or any channel came back.
 */
package com.example.data

import kotlinx.coroutines.sync.withLock

internal suspend fun syncCdnTokenFromFirebase(): Boolean {
    MediaContentRepository.tokenSyncMutex.withLock {
        return try {
            val backendState = StreamZoneBackendClient.syncBackendState(false)
            backendState.tokenInfo.token.isNotBlank() || backendState.channels.isNotEmpty()
        } catch (_: Exception) {
            // Any exception is reported as false instead of being thrown.
            false
        }
    }
}
