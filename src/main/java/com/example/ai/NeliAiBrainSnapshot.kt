/*
 * Holds, in one immutable value, catalog counts, learned aliases, watch statistics, the remote
 * endpoint and feature toggles, so callers read a consistent state at once.
 */
package com.example.ai

/**
 * totalCommandsSupported takes NeliAiCommandCatalog.totalCommandCount by default whenever a
 * snapshot is built without that argument.
 */
data class NeliAiBrainSnapshot(
    val liveChannelsCount: Int,
    val moviesCount: Int,
    val seriesCount: Int,
    val learnedAliases: Map<String, String>,
    val topWatchedChannels: List<Pair<String, Int>>,
    val totalInteractions: Int,
    val remoteEndpointUrl: String,
    val hasApiKeyConfigured: Boolean = false,
    val isHandsFreeEnabled: Boolean,
    val isVoiceReplyEnabled: Boolean,
    val isOverlayBallEnabled: Boolean = false,
    val isLockScreenWakeEnabled: Boolean = false,
    val isVoiceCancellationEnabled: Boolean = true,
    val isCaptionsEnabled: Boolean = true,
    val isPowerButtonWakeEnabled: Boolean = true,
    val totalCommandsSupported: Int = NeliAiCommandCatalog.totalCommandCount
)
