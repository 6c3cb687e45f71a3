/*
 * Pairs TestDevices through a RelayStandIn on loopback, whose port the class writes into the
 * altalin.relay.url property. The tests cover relay-only QR pairing, invite links and their
 * limits, and the introduction of a new peer to earlier ones. Each device is brought online first
 * and waited for until the relay reports its fingerprint as online, so later pairing calls can
 * reach it. Results that arrive asynchronously, such as a burnt invite or gossip, are polled with
 * eventually.
 */
package com.altalin.pairing

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.relay.RelayStandIn

/** Pairing when no LAN path works: QR codes and invite links through the relay (the stand-in on 127.0.0.1). */
@RunWith(AppTestRunner::class)
class RelayPairingTest {
    @After
    fun offTheRelay() = TestDevice.stopAll()

    /**
     * Starts the device under the given name, then polls the relay every 50 ms for up to 30 s
     * until it lists the device's fingerprint as online, failing with a timeout otherwise.
     */
    private suspend fun online(name: String, device: TestDevice = TestDevice.other(name.lowercase())) =
        device.start(name).also { withTimeout(30_000) { while (!relay.isOnline(it.fingerprint)) delay(50) } }

    /**
     * Polls read every 100 ms and returns its first non-null value; withTimeoutOrNull turns a 30 s
     * timeout into null, which the elvis operator turns into an AssertionError naming what was
     * awaited.
     */
    private suspend fun <T : Any> eventually(what: String, read: suspend () -> T?): T = withTimeoutOrNull(30_000) {
        var value = read()
        while (value == null) { delay(100); value = read() }
        value
    } ?: throw AssertionError("not within 30 s: $what")

    @Test
    fun withoutALanPathTheScannerReachesTheShowerThroughTheRelay() = runBlocking {
        // No LAN address: the QR code carries no host, so the shower is reachable on the relay only.
        val ana = online("Ana", TestDevice.app(lanIpv4 = null)).apply { peers.setSelfAvatarId("fox") }
        val ben = online("Ben")

        val shown = ana.pairing.startShowing("Ana")
        // With lanIpv4 null the payload's host is null, which forces the relay route, so the
        // scanner is given 60 s.
        assertNull(shown.payload.host)
        val scanned = withTimeout(60_000) { ben.pairing.pairByScanning("Ben", shown.qrText) }
        assertEquals("Ana", (scanned as PairingOutcome.Success).displayName)
        assertTrue(withTimeout(30_000) { shown.await() } is PairingOutcome.Success)
        assertPairedInShowersGroup(ana, ben)
    }

    @Test
    fun anInviteLinkJoinsThroughTheRelayBurnsTheInviteAndTellsTheFamily() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ana = online("Ana", TestDevice.app())
        val ben = online("Ben")

        val before = Instant.now()
        val invite = ana.invites.createInvite(Duration.ofDays(2), "for Ben")
        // The expiry must be at least two days after a timestamp taken before creation, so the
        // full duration counts from creation.
        assertTrue(invite.expiresAt >= before.plus(Duration.ofDays(2)))
        val https = InviteLinkCodec.encodeHttpsLink(ana.identity.publicKey(), invite.token, "Ana")
        val appLink = InviteLinkCodec.encodeCustomSchemeLink(ana.identity.publicKey(), invite.token, "Ana")
        // Both link forms must be recognised as invite URIs and must decode to equal payloads
        // carrying Ana's name, so either form can be shared.
        assertTrue(https.startsWith("https://") && InviteLinkCodec.looksLikeInviteUri(https))
        assertTrue(appLink.startsWith("altalin://") && InviteLinkCodec.looksLikeInviteUri(appLink))
        val payload = InviteLinkCodec.decode(appLink)
        assertEquals(InviteLinkCodec.decode(https), payload)
        assertEquals("Ana", payload.displayName)

        val joined = withTimeout(60_000) { ben.pairing.joinByInvite("Ben", payload) }
        assertEquals("Ana", (joined as PairingOutcome.Success).displayName)
        // The hub burns the invite and raises the notification once its side is stored.
        eventually("invite burned") { ana.invites.activeCount().takeIf { it == 0 } }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val text = eventually("family-joined notification") {
            // Reads the text extra of each posted notification and keeps the first one containing
            // the word joined.
            notifications.allNotifications.map { it.extras.getCharSequence("android.text").toString() }.firstOrNull { "joined" in it }
        }
        assertEquals("Ben joined your family", text)
        assertNotNull(ana.db.peerDao().getByFingerprint(ben.fingerprint))
        // A burnt invite admits nobody else.
        val cleo = online("Cleo")
        // With the invite burnt, Cleo's join with the same payload fails with NETWORK, unlike the
        // AUTH that expired or revoked tokens get below.
        assertEquals(PairingOutcome.Failure(PairingError.NETWORK), cleo.pairing.joinByInvite("Cleo", payload))
    }

    @Test
    fun anExpiredOrRevokedInviteIsRefusedAndAtMostFiveAreActive() = runBlocking {
        val ana = online("Ana", TestDevice.app())
        val ben = online("Ben")
        val key = ana.identity.publicKey()

        // A 1 ms lifetime followed by a 10 ms sleep ensures the first invite has expired before it
        // is used.
        val expired = ana.invites.createInvite(Duration.ofMillis(1))
        Thread.sleep(10)
        val revoked = ana.invites.createInvite(Duration.ofDays(2))
        ana.invites.revoke(revoked.id)
        val open = (1..5).map { ana.invites.createInvite(Duration.ofDays(2)) }
        // Of the seven invites created, the expired and the revoked one do not count, so only the
        // five open ones are active, and a sixth open invite is refused with
        // IllegalStateException.
        assertEquals(5, ana.invites.activeCount())
        assertThrows(IllegalStateException::class.java) { runBlocking { ana.invites.createInvite(Duration.ofDays(2)) } }

        for (refused in listOf(expired, revoked)) {
            // Each refused token is wrapped in a link with Ana's real key, so the refusal comes
            // from the token check and is reported as AUTH.
            val payload = InviteLinkCodec.decode(InviteLinkCodec.encodeHttpsLink(key, refused.token, "Ana"))
            assertEquals(PairingOutcome.Failure(PairingError.AUTH), withTimeout(60_000) { ben.pairing.joinByInvite("Ben", payload) })
        }
        assertNull(ana.db.peerDao().getByFingerprint(ben.fingerprint))
        assertNull(ben.db.peerDao().getByFingerprint(ana.fingerprint))
        // Revoking one of the five makes room for another.
        ana.invites.revoke(open.first().id)
        // Revoking one invite leaves four active, so one more fits and the count is back at five.
        ana.invites.createInvite(Duration.ofDays(2))
        assertEquals(5, ana.invites.activeCount())
    }

    @Test
    fun afterAPairingTheNewPeerIsIntroducedToTheKnownOnes() = runBlocking {
        val ana = online("Ana", TestDevice.app())
        val ben = online("Ben")
        val cleo = online("Cleo")
        val first = ana.pairing.startShowing("Ana")
        // Cleo pairs first, so Ana already knows her when Ben pairs second.
        assertTrue(withTimeout(60_000) { cleo.pairing.pairByScanning("Cleo", first.qrText) } is PairingOutcome.Success)
        assertTrue(withTimeout(30_000) { first.await() } is PairingOutcome.Success)

        val second = ana.pairing.startShowing("Ana")
        assertTrue(withTimeout(60_000) { ben.pairing.pairByScanning("Ben", second.qrText) } is PairingOutcome.Success)
        // Ben learnt of Cleo in the handshake; Ana's gossip tells Cleo of Ben.
        assertNotNull(ben.db.peerDao().getByFingerprint(cleo.fingerprint))
        val benOnCleo = eventually("Cleo learns of Ben") { cleo.db.peerDao().getByFingerprint(ben.fingerprint) }
        assertEquals("Ben", benOnCleo.displayName)
    }

    companion object {
        private lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun startRelay() {
            // start returns the port the relay listens on, which becomes the relay URL for every
            // device in this class.
            relay = RelayStandIn(wakeTimeoutMs = 5_000, pingIntervalMs = 30_000)
            System.setProperty("altalin.relay.url", "http://127.0.0.1:${relay.start()}")
        }

        @AfterClass @JvmStatic
        fun stopRelay() {
            relay.stop()
            System.clearProperty("altalin.relay.url")
        }
    }
}
