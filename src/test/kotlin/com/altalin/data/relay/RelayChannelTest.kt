/*
 * Pairs the app with a second test device and runs both against a RelayStandIn started once for
 * the class. In the first test the peer opens a relay channel to the app and sends a frame
 * starting with byte 1 followed by its public key. It expects a reply starting with byte 2 whose
 * remainder CryptoBoxSealer opens to TransferBytes.CONFIRM_MAGIC. The second test checks that
 * asking for a channel to an unknown fingerprint returns null and logs one warning.
 */
package com.altalin.data.relay

import androidx.test.core.app.ApplicationProvider
import com.altalin.AltaLinApplication
import com.altalin.crypto.CryptoProvidesModule
import com.altalin.crypto.Fingerprint
import com.altalin.data.transfer.CryptoBoxSealer
import com.altalin.data.transfer.MediaFramedLink
import com.altalin.data.transfer.TransferBytes
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.pair
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelayPresence
import com.altalin.testing.stopRelay
import com.altalin.testing.waitUntil
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import stubs.relay.RelayStandIn

@RunWith(AppTestRunner::class)
class RelayChannelTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()

    @After
    fun stopPresence() {
        // Stops the app's presence connection after each test, so the next test starts offline.
        stopRelayPresence(app)
    }

    @Test
    fun aChannelOpenedByAPeerCarriesFramesBothWaysThroughTheRelay() = runBlocking {
        val me = TestDevice.app()
        val peer = TestDevice.other("peer")
        pair(me, "Ann", peer, "Ben")
        app.relayPresenceManager.ensureRunning()
        // The peer's open can only reach the app once the relay sees it online.
        waitUntil { relay.isOnline(me.fingerprint) }

        // The peer opens; the app answers OPEN_CHANNEL and its media receive session takes the channel.
        val opener = peer.get<RelayChannelOpener>("relayChannelOpenerProvider")
        // open returns null when no channel is assigned, and !! then fails the test. The 20 s
        // limit matches the relay's wakeTimeoutMs.
        val link = MediaFramedLink(withTimeout(20_000) { opener.open(me.fingerprint) }!!)
        link.send(byteArrayOf(1) + peer.identity.publicKey())
        val ack = withTimeout(10_000) { link.receive() }!!
        link.close()

        assertEquals(2.toByte(), ack[0])
        val sealer = CryptoBoxSealer(CryptoProvidesModule.provideLazySodium())
        // The first byte is skipped and the rest is opened with the app's public key and the
        // peer's private key.
        val opened = sealer.open(ack.copyOfRange(1, ack.size), app.identity.publicKey(), peer.identity.privateKey())
        assertArrayEquals(TransferBytes.CONFIRM_MAGIC, opened)
    }

    @Test
    fun aPeerThatIsOfflineGivesNoChannel() = runBlocking {
        val warnings = mutableListOf<String>()
        // The fingerprint comes from 32 bytes of 7, which no device in this test registers with
        // the relay.
        val offline = Fingerprint.of(ByteArray(32) { 7 })

        // With the recent-failure cache not bypassed, warnings go to the list instead of the log.
        val channel = TestDevice.app().get<RelayChannelOpener>("relayChannelOpenerProvider")
            .openTraced(offline, bypassRecentFailureCache = false, logWarn = { message, _ -> warnings += message })

        assertNull(channel)
        // Exactly one warning, and it carries the fingerprint in its text.
        assertEquals(listOf("Relay did not assign a channel for fp=$offline (peer likely offline/unreachable)"), warnings)
    }

    companion object {
        lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // One relay serves every test in the class; its 20 s wake timeout is what the open
            // above waits against.
            relay = startRelay(RelayStandIn(wakeTimeoutMs = 20_000))
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = stopRelay(relay)
    }
}
