package com.example.player

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.NeliAdminManager
import com.example.model.LiveChannel
import com.example.standins.StandIns
import com.example.ui.components.IsoQrCodeEncoder
import com.example.ui.components.decodeQrFrame
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NeliCastManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun servers() { StandIns.start() }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aChannelCastToTheConnectedTvPlaysThereWithTheViewersPlan() = runBlocking {
        NeliCastManager.refreshAvailableTvDevices(context)
        val tv = NeliCastManager.availableTvDevices.value.first { it.id == "tv-bedroom" }
        assertEquals("Bedroom TV", tv.name)

        // Nothing is sent while no TV is connected.
        val channel = LiveChannel(id = "tbc1", name = "TBC 1", streamUrl = "https://cdn-edge.example/live/tbc1/index.m3u8")
        NeliCastManager.castLiveChannel(context, channel)
        delay(300)
        assertEquals(null, StandIns.castReceiverNowPlaying("tv-bedroom"))

        NeliCastManager.syncUserAndSubscriptionInfo("Asha", "asha@example.com", "Monthly", true, "192.168.1.20")
        NeliCastManager.connect(tv)
        NeliCastManager.castLiveChannel(context, channel)
        val playing = withTimeout(30_000) {
            var seen = StandIns.castReceiverNowPlaying("tv-bedroom")
            while (seen == null) { delay(50); seen = StandIns.castReceiverNowPlaying("tv-bedroom") }
            seen
        }
        assertEquals("tbc1", playing.getString("channelId"))
        assertEquals("asha@example.com", playing.getString("userEmail"))
        assertTrue(playing.getBoolean("isPremium"))
        NeliCastManager.connect(null)
    }

    @Test
    fun aTvTypedByItsAddressConnectsAndTheRemoteMovesItsPlayback() = runBlocking {
        NeliCastManager.connectByAddress(context, " 192.168.1.50 ")
        assertEquals("tv-living-room", NeliCastManager.connectedDevice.value?.id)
        NeliCastManager.castLiveChannel(context, LiveChannel(id = "tbc2", name = "TBC 2", streamUrl = "https://cdn-edge.example/live/tbc2/index.m3u8"))
        withTimeout(30_000) { while (StandIns.castReceiverNowPlaying("tv-living-room")?.optString("channelId") != "tbc2") delay(50) }

        NeliCastManager.seekConnectedTv(10_000L)
        withTimeout(30_000) { while (StandIns.castReceiverNowPlaying("tv-living-room")!!.optLong("positionOffsetMs") != 10_000L) delay(50) }
        NeliCastManager.seekConnectedTv(-10_000L)
        withTimeout(30_000) { while (StandIns.castReceiverNowPlaying("tv-living-room")!!.optLong("positionOffsetMs") != 0L) delay(50) }
        NeliCastManager.connect(null)
    }

    @Test
    fun aTvPairedBySessionIdPlaysThePickedAzamChannelAndALockedOneAsksAFreeUserToPay() = runBlocking {
        NeliCastManager.pairScanToCastSession(StandIns.openCastReceiverSession("tv-living-room"))
        assertEquals(ScanToCastConnectionStatus.CONNECTED_TO_TV, NeliCastManager.scanToCastSession.value.status)

        val azamOne = LiveChannel(id = "azam-one", name = "Azam One", streamUrl = "https://cdn-edge.example/live/azam-one/index.m3u8", isAzam = true)
        NeliCastManager.selectAzamChannelForCastedPlayer(context, azamOne, null, false)
        assertEquals("azam-one", StandIns.castReceiverNowPlaying("tv-living-room")!!.getString("channelId"))

        NeliAdminManager.applyCloudChannelLocks(context, false, setOf("azam-sports"), emptySet())
        val sports = LiveChannel(id = "azam-sports", name = "Azam Sports 1", streamUrl = "https://cdn-edge.example/live/azam-sports/index.m3u8", isAzam = true)
        NeliCastManager.selectAzamChannelForCastedPlayer(context, sports, null, false)
        val session = NeliCastManager.scanToCastSession.value
        assertEquals(ScanToCastConnectionStatus.PAY_TO_WATCH, session.status)
        assertTrue(session.isPayToWatchLocked)
        // The locked channel never reached the TV.
        assertEquals("azam-one", StandIns.castReceiverNowPlaying("tv-living-room")!!.getString("channelId"))
    }

    @Test
    fun aTvsQrCodeSeenByTheCameraScannerPairsThePhone() = runBlocking {
        val sessionId = StandIns.openCastReceiverSession("tv-bedroom")
        // The QR the TV shows, as a camera frame's luminance: 4 pixels a module, a 4-module quiet zone.
        val modules = IsoQrCodeEncoder.encodeByteModeEccL("https://receiver.example/cast/$sessionId")
        val side = (modules.size + 8) * 4
        val frame = ByteArray(side * side) { if (modules.getOrNull(it / side / 4 - 4)?.getOrNull(it % side / 4 - 4) == true) 0 else -1 }
        NeliCastManager.pairScanToCastSession(decodeQrFrame(frame, side, side)!!)
        assertEquals(ScanToCastSessionState(sessionId, ScanToCastConnectionStatus.CONNECTED_TO_TV), NeliCastManager.scanToCastSession.value)
    }
}
