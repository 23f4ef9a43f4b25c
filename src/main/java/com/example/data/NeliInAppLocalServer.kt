/*
 * Per-channel stream URLs the admin sets in the cloud (RTDB config/channel_urls); the health
 * guardian tries an override before the channel's own URLs. No local proxy server runs in the app,
 * so there is no proxy URL to offer.
 */
package com.example.data

object NeliInAppLocalServer {

    @Volatile
    private var channelUrlOverrides: Map<String, String> = emptyMap()

    fun getChannelUrlOverride(channelId: String): String? = channelUrlOverrides[channelId]

    fun buildLocalProxyUrl(url: String): String? = null

    /** The listener hands over the whole config/channel_urls node, so it replaces the last set. */
    fun applyRemoteChannelUrlOverrides(overrides: Map<String, String>) {
        channelUrlOverrides = overrides.toMap()
    }
}
