/*
 * Tests the client side of the relay against a RelayStandIn that pings every 200 ms. It covers FCM
 * token registration with a retry, presence with pings and reconnect after a drop, refusal of a
 * wrong answer to the relay's challenge, and the reconnect backoff schedule. In the presence test,
 * the peer comes online first and the app has a FAILED transfer to it at ten attempts. The app's
 * presence connect must then clear that transfer from the exhausted list. The backoff test runs
 * RelayConnectionLoop in virtual time with a connect function that always throws, and checks the
 * gaps between attempts.
 */
package com.altalin.data.relay

import androidx.test.core.app.ApplicationProvider
import com.altalin.AltaLinApplication
import com.altalin.crypto.CryptoProvidesModule
import com.altalin.crypto.SealedBoxOpener
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.data.local.entity.TransferState
import com.altalin.di.RelayModule
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.pair
import com.altalin.testing.peerRow
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelayPresence
import com.altalin.testing.stopRelay
import com.altalin.testing.waitUntil
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import stubs.relay.RelayStandIn

@RunWith(AppTestRunner::class)
class RelayClientTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    private var peerClient: RelayClient? = null

    @After
    fun stopPresence() {
        // Stops the app's presence and any peer client after each test, so online state does not
        // carry into the next test.
        stopRelayPresence(app)
        peerClient?.stop()
    }

    @Test
    fun registersTheFcmTokenWithTheRelayAndRetriesARefusal() = runTest {
        // The relay refuses the first registration, so the token is stored only if the
        // synchronizer retries.
        relay.refuseRegistrations(1)
        val warnings = mutableListOf<String>()

        app.fcmTokenSynchronizer.onTokenRotated("token-1", logWarn = { warnings += it })

        assertEquals("token-1", relay.fcmTokenOf(app.identity.fingerprint()))
        // There is one warning, for attempt 1 of 3; the second attempt succeeds, so no more
        // follow.
        assertEquals(listOf("Relay device registration failed (attempt 1/3)"), warnings)
    }

    @Test
    fun presenceReportsTheTokenGetsPeersPresenceAnswersPingsAndReconnectsAfterADrop() = runBlocking {
        // A paired peer whose transfers ran out of attempts: the presence connect asks after it.
        val me = TestDevice.app()
        val peer = TestDevice.other("peer")
        pair(me, "Ann", peer, "Ben")
        val now = Instant.now()
        val itemId = me.db.mediaItemDao().insert(
            MediaItem(mediaStoreId = 1, contentUri = "content://media/external/images/media/1", displayName = "a.jpg",
                mimeType = "image/jpeg", sizeBytes = 1, createdAt = now, updatedAt = now),
        )
        me.db.mediaTransferDao().insertOrIgnoreAll(listOf(
            MediaTransfer(mediaItemId = itemId, peerId = me.peerRow(peer).id, state = TransferState.FAILED,
                attemptCount = 10, errorMessage = "unreachable", createdAt = now, updatedAt = now),
        ))
        // At 10 attempts the FAILED row counts as exhausted, so the test starts from a known
        // exhausted peer.
        assertEquals(listOf(peer.fingerprint), me.db.mediaTransferDao().getExhaustedPeerFingerprints(10))
        // The peer connects first, so the relay can report it as online once the app's presence
        // comes up.
        peerClient = peer.get<RelayClient>("relayClientProvider").apply { start() }
        waitUntil { relay.isOnline(peer.fingerprint) }

        val client = me.get<RelayClient>("relayClientProvider")
        client.setFcmToken("token-a")
        app.relayPresenceManager.ensureRunning()
        // The token set on the client before presence starts must reach the relay on connect.
        waitUntil { relay.isOnline(me.fingerprint) && relay.fcmTokenOf(me.fingerprint) == "token-a" }
        // The relay answered that the peer is online: its exhausted transfer is resumed.
        waitUntil { me.db.mediaTransferDao().getExhaustedPeerFingerprints(10).isEmpty() }
        // Pongs from the app show that it answers the relay's pings.
        waitUntil { relay.pongsFrom(me.fingerprint) > 0 }

        // The relay drops the connection; the client must notice, go offline and reconnect by
        // itself.
        relay.disconnect(me.fingerprint)
        val dropped = System.currentTimeMillis()
        waitUntil { !client.online.value }
        waitUntil { relay.isOnline(me.fingerprint) && client.online.value }
        // At least 900 ms elapse, close to the 1 s first backoff that the last test checks.
        assertTrue(System.currentTimeMillis() - dropped >= 900)
    }

    @Test
    fun theRelayRefusesAWrongAnswerToItsChallenge() = runBlocking {
        val authenticator = RelayAuthenticator(app.identity, SealedBoxOpener(CryptoProvidesModule.provideLazySodium()))
        // A raw websocket to the presence URL, so the test controls every frame the authenticator
        // sends.
        val session = RelayModule.provideRelayHttpClient().webSocketSession(RelayModule.provideRelayConfig().presenceUrl)

        val ok = withTimeout(10_000) {
            // The send function replaces the token field of each outgoing JSON message with
            // "AAAA". The receive function returns text frames, and null on a closed channel or a
            // non-text frame.
            authenticator.authenticate(
                // The answer to the challenge is replaced by another nonce.
                { text -> session.send(Frame.Text(text.replace(Regex("\"token\":\"[^\"]*\""), "\"token\":\"AAAA\""))) },
                { (session.incoming.receiveCatching().getOrNull() as? Frame.Text)?.readText() },
            )
        }

        assertFalse(ok)
        // The relay closes with RelayCloseCode.AUTH, and the app never shows as online.
        assertEquals(RelayCloseCode.AUTH.toShort(), withTimeout(10_000) { session.closeReason.await() }?.code)
        assertFalse(relay.isOnline(app.identity.fingerprint()))
    }

    @Test
    fun reconnectsBackOffFromOneSecondDoublingUpToThirtyAndStartOverOnceConnected() = runTest {
        val attempts = mutableListOf<Long>()
        // The connect function records the virtual time of each attempt and always throws. On the
        // 8th attempt it first reports onConnected, which sends the backoff back to 1 s.
        val loop = RelayConnectionLoop(backgroundScope, BackoffPolicy(), logWarn = { _, _ -> }) { handlers ->
            attempts += testScheduler.currentTime
            if (attempts.size == 8) handlers.onConnected()
            throw IOException("refused")
        }

        loop.start()
        // Ten attempts fit in 95 s. The gaps 1+2+4+8+16+30+30 put the 8th attempt 91 s after the
        // first, since doubling 16 to 32 is capped at 30. The restart at 1 s and 2 s then puts the
        // 10th attempt at 94 s.
        advanceTimeBy(95_000)
        loop.stop()

        assertEquals(
            listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 30_000, 1_000, 2_000),
            attempts.zipWithNext { a, b -> b - a },
        )
    }

    companion object {
        lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun startStandIn() {
            relay = startRelay(RelayStandIn(pingIntervalMs = 200))
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = stopRelay(relay)
    }
}
