/*
 * The embed and picture-in-picture rules MainActivity applies to the playing channel.
 */
package com.example.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveChannelRulesTest {

    @Test
    fun onlyYoutubeEmbedsBlockPictureInPicture() {
        val native = LiveChannel(id = "1", name = "TV", streamUrl = "https://cdn/x.m3u8")
        assertFalse(native.isEmbedded())
        assertTrue(native.isPipAllowedForChannel())

        val youtube = LiveChannel(id = "2", name = "YT", embedUrl = "https://www.youtube.com/embed/abc")
        assertTrue(youtube.isEmbedded())
        assertTrue(youtube.isYoutubeEmbedded())
        assertFalse(youtube.isPipAllowedForChannel())

        val webEmbed = LiveChannel(id = "3", name = "Web", streamType = "embed", streamUrl = "https://player.example/live")
        assertTrue(webEmbed.isEmbedded())
        assertTrue(webEmbed.isPipAllowedForChannel())
        // A YouTube link played natively is not an embed.
        assertFalse(LiveChannel(id = "4", name = "N", streamUrl = "https://youtu.be/x").isYoutubeEmbedded())
    }
}
