/*
 * Tests Ana's LAN media receiver with Ben's phone connecting over loopback. The cases are starting
 * the receiver through ReceiverStartWorker and NSD, storing pushed photos in the matching album,
 * summing them up in one notification, answering each bad request with a nack, and discarding a
 * push cut off midway. Each test pairs the devices first. original builds OutgoingTransfers for
 * MediaSender, while Wire and manifest build raw protocol frames by hand so each step of the
 * exchange can be driven and its reply checked.
 */
package com.altalin.service

import android.Manifest
import android.app.NotificationManager
import android.graphics.Color
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import com.altalin.AltaLinApplication
import com.altalin.MainActivity
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.sync.ReceiverStartWorker
import com.altalin.data.transfer.CryptoBoxSealer
import com.altalin.data.transfer.IncomingReceiveTracker
import com.altalin.data.transfer.MediaFramedLink
import com.altalin.data.transfer.TransferBytes
import com.altalin.data.transfer.TransferManifestCodec
import com.altalin.domain.repository.PairingGroupInfo
import com.altalin.domain.transfer.AssetKind
import com.altalin.domain.transfer.MediaSender
import com.altalin.domain.transfer.OutgoingTransfer
import com.altalin.domain.transfer.SendOutcome
import com.altalin.domain.transfer.TransferManifest
import com.altalin.notification.FamilyJoinNotificationManager
import com.altalin.notification.SyncNotificationManager
import com.altalin.pairing.KtorFrameChannel
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.groupId
import com.altalin.testing.otherPhone
import com.altalin.testing.pair
import com.altalin.testing.peerRow
import com.altalin.testing.sawOnLan
import com.altalin.testing.startReceiver
import com.altalin.testing.takePhoto
import com.altalin.testing.useTestWorkManager
import com.altalin.testing.waitUntil
import com.altalin.testing.worker
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Ana's LAN receiver, as Ben's phone reaches it over 127.0.0.1. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaReceiverServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    private val workManager = useTestWorkManager()
    private val ana = TestDevice.app()
    private val ben = otherPhone("ben")

    /**
     * Set by pair in the tests that call original, which reads the group from it; the tests that
     * never call original leave it unset.
     */
    private lateinit var family: PairingGroupInfo

    /** A summary still waiting to be posted is dropped, as when the app comes to the foreground. */
    @After
    fun clearNotifications() = ana.get<SyncNotificationManager>("syncNotificationManagerProvider").clearForForeground()

    /**
     * Lowercase hex SHA-256 with two digits per byte, giving 64 characters, the form used here for
     * the transfers' hashes.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** [from]'s full photo [mediaId] as its sender offers it to Ana in album "Beach" of their group. */
    private suspend fun original(transferId: Long, mediaId: Long, from: TestDevice = ben): Pair<OutgoingTransfer, ByteArray> {
        // Reads the photo's bytes through the content resolver, so the transfer's size and both
        // hashes match exactly what will be sent; the bytes are also returned for later
        // comparison.
        val item = from.db.mediaItemDao().getById(mediaId)!!
        val bytes = app.contentResolver.openInputStream(Uri.parse(item.contentUri))!!.use { it.readBytes() }
        // The transfer is tied to the sender's copy of the shared group through its sync key and
        // name, and it is addressed to the sender's peer row for Ana, to Ana's fingerprint and to
        // Ana's public key.
        val group = from.db.groupDao().getById(from.groupId(family))!!
        return OutgoingTransfer(
            transferId, from.peerRow(ana).id, ana.fingerprint, ana.identity.publicKey(), "beach", "Beach",
            item.contentUri, item.displayName, item.mimeType, bytes.size.toLong(), sha256(bytes), null, 64, 48, null,
            AssetKind.ORIGINAL, sha256(bytes), group.syncKey, group.name,
        ) to bytes
    }

    @Test
    fun theWorkerStartsTheReceiverWhichAdvertisesItselfAndStoresAPushedPhoto() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        // The worker must succeed, and the next service it started must be MediaReceiverService.
        assertEquals(ListenableWorker.Result.success(), ana.worker<ReceiverStartWorker>().doWork())
        assertEquals(MediaReceiverService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val (receiver, port) = ana.startReceiver()

        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Looks up the NSD registration by service name and type; the advertised port must equal
        // the receiver's port, and its fp attribute must be Ana's fingerprint as bytes.
        val key = NsdServiceInfo().apply { serviceName = "AltaLin"; serviceType = "_altalin._tcp" }
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        assertEquals(port, advertised.port)
        assertEquals(ana.fingerprint, String(advertised.attributes["fp"]!!))

        // Tells Ben where Ana's receiver is, so the sender connects to loopback at that port.
        ben.sawOnLan(ana, port)
        val (transfer, bytes) = original(1, ben.takePhoto("IMG_1.png", Color.RED))
        val sent = withTimeout(30_000) { ben.get<MediaSender>("ktorMediaSenderProvider").sendBatch(listOf(transfer)) }
        // sendBatch maps each transfer id to its outcome, and the only entry here must be Acked.
        assertEquals(mapOf(1L to SendOutcome.Acked), sent)

        // The stored item is found by content hash, must be fully local and hold the same bytes,
        // and must be the only member of a Beach album owned by Ana's peer row for Ben.
        val stored = ana.db.mediaItemDao().getByContentHash(transfer.contentHash)!!
        assertEquals(LocalAvailability.FULL_LOCAL, stored.localAvailability)
        assertArrayEquals(bytes, app.contentResolver.openInputStream(Uri.parse(stored.contentUri))!!.use { it.readBytes() })
        val album = ana.db.albumDao().getBySyncKey("beach")!!
        assertEquals("Beach" to ana.peerRow(ben).id, album.name to album.ownerPeerId)
        assertEquals(listOf(stored.id), ana.db.albumMediaCrossRefDao().getMediaIdsForAlbum(album.id))
        receiver.destroy()
    }

    @Test
    fun newPhotosAreSummedUpInOneNotificationNamingASingleSenderAndClearedInTheForeground() = runBlocking<Unit> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        family = pair(ana, "Ana", ben, "Ben")
        val (receiver, port) = ana.startReceiver()
        ben.sawOnLan(ana, port)
        val transfers = listOf(original(1, ben.takePhoto("IMG_1.png", Color.RED)).first, original(2, ben.takePhoto("IMG_2.png", Color.BLUE)).first)
        // Two photos from one sender, both acknowledged, should produce a summary that names Ben
        // and counts 2.
        assertEquals(2, withTimeout(30_000) { ben.get<MediaSender>("ktorMediaSenderProvider").sendBatch(transfers) }.values.count { it == SendOutcome.Acked })

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // One summary (id 44, beside the receiver's own ongoing notification), posted once the burst is over.
        val summary = { notifications.getNotification(44)?.let { shadowOf(it).contentText } }
        // The summary is posted only after the burst, so it is polled for up to 10 s.
        waitUntil(10_000) { summary() == "Ben shared 2 new photos" }
        // A family member joining meanwhile leaves the summary opening the album.
        ana.get<FamilyJoinNotificationManager>("familyJoinNotificationManagerProvider").onMemberJoined("Dee")
        val opens = shadowOf(notifications.getNotification(44).contentIntent).savedIntent
        // The content intent must still carry the album id (with -1 as the default when it is
        // missing) and no request to open the family screen.
        assertEquals(ana.db.albumDao().getBySyncKey("beach")!!.id, opens.getLongExtra(MainActivity.EXTRA_ALBUM_ID, -1))
        assertFalse(opens.hasExtra(MainActivity.EXTRA_OPEN_FAMILY))
        // A photo from Cleo joins the same summary, which then names no single sender.
        val cleo = otherPhone("cleo")
        pair(ana, "Ana", cleo, "Cleo")
        cleo.sawOnLan(ana, port)
        val fromCleo = original(3, cleo.takePhoto("IMG_3.png", Color.GREEN), from = cleo).first
        assertEquals(mapOf(3L to SendOutcome.Acked), withTimeout(30_000) { cleo.get<MediaSender>("ktorMediaSenderProvider").sendBatch(listOf(fromCleo)) })
        // With a second sender, the count grows to 3 and the text no longer names anyone.
        waitUntil(10_000) { summary() == "3 new photos from your family" }
        ana.get<SyncNotificationManager>("syncNotificationManagerProvider").clearForForeground()
        // clearForForeground also removes a summary that has already been posted.
        assertNull(notifications.getNotification(44))
        receiver.destroy()
    }

    /** A raw connection from Ben (or a stranger) to Ana's receiver, speaking the media protocol frame by frame. */
    private inner class Wire(port: Int, private val selfKey: ByteArray = ben.identity.publicKey()) {
        /**
         * Each Wire opens its own TCP connection in its initializer, so a new Wire means a new
         * session with the receiver.
         */
        private val sealer = CryptoBoxSealer(ben.get("provideLazySodiumProvider"))
        private val socket = runBlocking { aSocket(SelectorManager(Dispatchers.IO)).tcp().connect(InetSocketAddress("127.0.0.1", port)) }
        val link = MediaFramedLink(KtorFrameChannel(socket))

        /**
         * A frame is a tag byte followed by a body sealed with Ben's private key for Ana's public
         * key; sealing always uses Ben's keys, even when hello announces a different selfKey.
         */
        suspend fun sealed(tag: Int, plain: ByteArray) = link.send(byteArrayOf(tag.toByte()) + sealer.seal(plain, ana.identity.publicKey(), ben.identity.privateKey()))
        suspend fun reply(): ByteArray? = withTimeout(10_000) { link.receive() }
        /**
         * Sends the announced key unsealed after tag 1 and returns the receiver's first reply.
         */
        suspend fun hello(): ByteArray? = link.send(byteArrayOf(1) + selfKey).let { reply() }
        /**
         * Strips the tag byte and unseals the rest as a body from Ana to Ben.
         */
        fun open(frame: ByteArray) = sealer.open(frame.copyOfRange(1, frame.size), ana.identity.publicKey(), ben.identity.privateKey())
        /**
         * A chunk frame carries tag 5, then the index as TransferBytes encodes it, then the sealed
         * chunk bytes.
         */
        suspend fun chunk(index: Int, data: ByteArray) =
            link.send(byteArrayOf(5) + TransferBytes.intToBytes(index) + sealer.seal(data, ana.identity.publicKey(), ben.identity.privateKey()))
    }

    /**
     * The hash argument replaces only the manifest's hash field, while the later field stays the
     * real digest of data, so the mismatch case changes exactly one value; chunkCount uses the
     * same 65536-byte chunk size that the manifest states.
     */
    private fun manifest(data: ByteArray, hash: String = sha256(data), album: String = "beach", group: String? = null) = TransferManifestCodec.encode(
        TransferManifest(
            7, album, "Beach", "raw.bin", "image/png", data.size.toLong(), hash, 65536,
            TransferBytes.chunkCount(data.size.toLong(), 65536), null, null, null, null, AssetKind.ORIGINAL, sha256(data), group, null,
        ),
    )

    @Test
    fun eachRefusalIsAnsweredWithItsNackCode() = runBlocking<Unit> {
        pair(ana, "Ana", ben, "Ben")
        val (receiver, port) = ana.startReceiver()
        // 1: a key Ana never paired with.
        assertArrayEquals(byteArrayOf(7, 1), Wire(port, ByteArray(32) { 3 }).hello())

        val wire = Wire(port)
        // A paired key's hello is answered with a frame whose tag is 2.
        assertEquals(2.toByte(), wire.hello()!![0])
        val data = ByteArray(1000) { it.toByte() }
        // 5: a manifest that does not decode.
        wire.sealed(3, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(7, 5), wire.reply())
        // 4: an album of a group Ana is not in.
        wire.sealed(3, manifest(data, group = "not-our-group"))
        assertArrayEquals(byteArrayOf(7, 4), wire.reply())
        // 2: bytes that do not hash to the manifest's hash.
        wire.sealed(3, manifest(data, hash = sha256(byteArrayOf(9))))
        // This manifest is accepted with a tag-4 reply, so the mismatch only shows once the 1000
        // bytes arrive in chunk 0, all of them fitting within the 65536-byte chunk size.
        assertEquals(4.toByte(), wire.reply()!![0])
        wire.chunk(0, data)
        assertArrayEquals(byteArrayOf(7, 2), wire.reply())
        // 3: a frame that is no request.
        wire.link.send(byteArrayOf(13))
        assertArrayEquals(byteArrayOf(7, 3), wire.reply())
        // None of the refused requests created the Beach album.
        assertNull(ana.db.albumDao().getBySyncKey("beach"))
        receiver.destroy()
    }

    @Test
    fun aPushCutOffMidwayLeavesNothingAndIsSentAgainFromTheStart() = runBlocking<Unit> {
        pair(ana, "Ana", ben, "Ben")
        val (receiver, port) = ana.startReceiver()
        val tracker = ana.get<IncomingReceiveTracker>("incomingReceiveTrackerProvider")
        val data = ByteArray(100_000) { (it * 31).toByte() }

        val first = Wire(port)
        first.hello()
        first.sealed(3, manifest(data))
        // The unsealed reply to the manifest starts with the int 0, and the test expects 0 on both
        // attempts: the second attempt does not resume after the chunk the first one delivered.
        assertEquals(0, TransferBytes.bytesToInt(first.open(first.reply()!!), 0))
        first.chunk(0, data.copyOfRange(0, 65536))
        // The tracker counts the album as receiving once chunk 0 arrives; closing the link must
        // drop that count and store nothing.
        waitUntil { tracker.counts.value["beach"] == 1 }
        first.link.close()
        waitUntil { tracker.counts.value.isEmpty() }
        assertNull(ana.db.mediaItemDao().getByContentHash(sha256(data)))

        val again = Wire(port)
        again.hello()
        again.sealed(3, manifest(data))
        assertEquals(0, TransferBytes.bytesToInt(again.open(again.reply()!!), 0))
        // Splitting 100000 bytes at 65536 gives chunk 0 of 65536 bytes and chunk 1 of 34464 bytes.
        // After both, the receiver replies with tag 6, whose unsealed body is CONFIRM_MAGIC.
        again.chunk(0, data.copyOfRange(0, 65536))
        again.chunk(1, data.copyOfRange(65536, data.size))
        val ack = again.reply()!!
        assertEquals(6.toByte(), ack[0])
        assertArrayEquals(TransferBytes.CONFIRM_MAGIC, again.open(ack))
        val stored = ana.db.mediaItemDao().getByContentHash(sha256(data))!!
        assertArrayEquals(data, app.contentResolver.openInputStream(Uri.parse(stored.contentUri))!!.use { it.readBytes() })
        receiver.destroy()
    }
}
