/*
 * Exercises QR pairing between two TestDevices over loopback while the relay URL points at a port
 * with nothing listening, so only the LAN path can succeed. One device shows a code and the other
 * scans its text. Both sides' outcomes are checked, along with the peer rows and group memberships
 * each database ends up with. Forged, malformed and stalled attempts must end in the matching
 * PairingError or a timeout, and must leave no peer behind.
 */
package com.altalin.pairing

import com.altalin.data.local.AltaLinDatabase
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Returns the sync keys of every group that the peer with this fingerprint belongs to, or an empty
 * list when the peer is unknown; comparing sync keys works across the two devices' separate
 * databases.
 */
private suspend fun groupSyncKeysOf(db: AltaLinDatabase, fingerprint: String): List<String> {
    val peer = db.peerDao().getByFingerprint(fingerprint) ?: return emptyList()
    return db.peerGroupCrossRefDao().getGroupIdsForPeer(peer.id).map { db.groupDao().getById(it)!!.syncKey }
}

/** Each phone holds the other in the shower's group, with the other's name and avatar. */
internal suspend fun assertPairedInShowersGroup(shower: TestDevice, scanner: TestDevice) {
    // The shower's default group is the one both sides must share; comparing against a list
    // holding only its key also fails if either peer sits in an extra group.
    val showerGroup = shower.db.groupDao().getById(shower.db.groupDao().getDefaultGroupId()!!)!!
    assertEquals(listOf(showerGroup.syncKey), groupSyncKeysOf(shower.db, scanner.fingerprint))
    assertEquals(listOf(showerGroup.syncKey), groupSyncKeysOf(scanner.db, shower.fingerprint))
    // Profiles went both ways: the name from the hello, the avatar from the self profile.
    assertEquals("Ben", shower.db.peerDao().getByFingerprint(scanner.fingerprint)!!.displayName)
    val showerOnScanner = scanner.db.peerDao().getByFingerprint(shower.fingerprint)!!
    assertEquals("Ana" to "fox", showerOnScanner.displayName to showerOnScanner.avatarId)
}

/** Two phones pair by QR code over the LAN on this machine (loopback); the relay is out of reach. */
@RunWith(AppTestRunner::class)
class QrPairingTest {
    @After
    fun offTheRelay() = TestDevice.stopAll()

    @Test
    fun qrShownAndScannedOverTheLanPairsBothPhones() = runBlocking {
        val ana = TestDevice.app(lanIpv4 = "127.0.0.1").start("Ana").apply { peers.setSelfAvatarId("fox") }
        val ben = TestDevice.other("ben").start("Ben")

        val shown = ana.pairing.startShowing("Ana")
        // Setting lanIpv4 puts the loopback host into the QR text as a pipe-delimited field, and
        // that host is what lets the scanner dial Ana directly.
        assertTrue(shown.qrText, shown.qrText.contains("|127.0.0.1|"))
        // Each side's outcome names the other: the scanner's Success carries the shower's name,
        // and the shower's awaited result carries the scanner's name.
        val scanned = withTimeout(30_000) { ben.pairing.pairByScanning("Ben", shown.qrText) }
        assertEquals("Ana", (scanned as PairingOutcome.Success).displayName)
        assertEquals("Ben", (withTimeout(30_000) { shown.await() } as PairingOutcome.Success).displayName)
        assertPairedInShowersGroup(ana, ben)
    }

    @Test
    fun aWrongTokenOrKeyIsRefusedOnBothSides() = runBlocking {
        val ana = TestDevice.app(lanIpv4 = "127.0.0.1").start("Ana")
        val ben = TestDevice.other("ben").start("Ben")
        // Each forgery keeps the field's length (a 16-byte token, a 32-byte key), so the code
        // still decodes and the attempt fails in the handshake with AUTH rather than with
        // MALFORMED_CODE.
        val forged = listOf(
            { p: PairingPayload -> p.copy(token = ByteArray(16) { 7 }) },
            { p: PairingPayload -> p.copy(publicKey = ByteArray(32) { 9 }) },
        )
        for (forge in forged) {
            // A fresh showing is started for each forgery, because each attempt's result is
            // awaited to completion on both sides.
            val shown = ana.pairing.startShowing("Ana")
            val qr = PairingPayloadCodec.encode(forge(shown.payload))
            assertEquals(PairingOutcome.Failure(PairingError.AUTH), withTimeout(30_000) { ben.pairing.pairByScanning("Ben", qr) })
            assertEquals(PairingOutcome.Failure(PairingError.AUTH), withTimeout(30_000) { shown.await() })
        }
        // After both refusals, neither database holds a row for the other device.
        assertNull(ana.db.peerDao().getByFingerprint(ben.fingerprint))
        assertNull(ben.db.peerDao().getByFingerprint(ana.fingerprint))
    }

    @Test
    fun aMalformedQrTextOrInviteLinkIsRefused() = runBlocking {
        val ben = TestDevice.app().start("Ben")
        // A well-formed version-2 payload without host or port serves as the base that the next
        // lines corrupt.
        val good = PairingPayloadCodec.encode(PairingPayload(2, ByteArray(32) { 1 }, ByteArray(16) { 2 }, null, null, "Ana"))
        assertEquals(PairingOutcome.Failure(PairingError.MALFORMED_CODE), ben.pairing.pairByScanning("Ben", "hello"))
        // Replacing the |0| field of the encoded text with a word makes a numeric field
        // unparsable, giving MALFORMED_CODE; swapping the leading version digit from 2 to 3 is
        // reported as VERSION instead.
        assertEquals(PairingOutcome.Failure(PairingError.MALFORMED_CODE), ben.pairing.pairByScanning("Ben", good.replace("|0|", "|port|")))
        assertEquals(PairingOutcome.Failure(PairingError.VERSION), ben.pairing.pairByScanning("Ben", "3" + good.drop(1)))
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // Each link must be rejected by InviteLinkCodec.decode itself. The cases are an empty
        // fragment, a fragment outside the URL-safe Base64 alphabet, and two decodable fragments
        // made of a leading version byte followed by 48 or 40 bytes.
        for (link in listOf(
            "https://links.example/i#",
            "https://links.example/i#not*base64",
            "altalin://i#" + b64.encodeToString(byteArrayOf(2) + ByteArray(48)),
            "altalin://i#" + b64.encodeToString(byteArrayOf(1) + ByteArray(40)),
        )) {
            assertThrows(link, PairingPayloadException::class.java) { InviteLinkCodec.decode(link) }
        }
    }

    @Test
    fun theScannersHandshakeTimeoutEndsAStalledAttempt() = runBlocking {
        val ben = TestDevice.app().start("Ben")
        // A peer that accepts the connection and never answers the hello.
        val silent = aSocket(SelectorManager(Dispatchers.IO)).tcp().bind(InetSocketAddress("127.0.0.1", 0))
        val port = (silent.localAddress as InetSocketAddress).port
        val payload = PairingPayload(2, ByteArray(32) { 1 }, ByteArray(16) { 2 }, "127.0.0.1", port, "Ana")
        // The connect timeout is 5 s but the handshake below gets only 500 ms, so the elapsed-time
        // check under 5 s shows that the shorter limit ended the attempt.
        val channel = KtorLanPairingConnector().connect("127.0.0.1", port, 5_000)!!
        val started = System.currentTimeMillis()
        val timedOut = runCatching {
            ben.pairing.runScannerHandshakeWithTimeout(500, FramedTransport(channel), "Ben", payload)
        }.exceptionOrNull()
        // runCatching returns the thrown exception, and it must be the coroutine timeout rather
        // than an I/O error.
        assertTrue("$timedOut", timedOut is TimeoutCancellationException)
        assertTrue(System.currentTimeMillis() - started < 5_000)
        // The abandoned attempt must not have stored any family member.
        assertEquals(emptyList<Any>(), ben.db.peerDao().getFamilyMembers())
        silent.close()
    }

    companion object {
        /** The relay is unreachable in these tests (nothing listens at its address): only the LAN can pair. */
        @BeforeClass @JvmStatic
        fun noRelay() {
            // Nothing listens on port 1 of loopback, so every relay attempt fails and only the LAN
            // route remains; the property is cleared after the class.
            System.setProperty("altalin.relay.url", "http://127.0.0.1:1")
        }

        @AfterClass @JvmStatic
        fun clearRelay() {
            System.clearProperty("altalin.relay.url")
        }
    }
}
