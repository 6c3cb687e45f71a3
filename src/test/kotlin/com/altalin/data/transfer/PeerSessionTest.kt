/*
 * Pairs Ana and Ben, each with a LAN receiver, and checks what one peer session does. A gossip
 * session must reconcile peers, rosters and album names on both phones. An album refresh must pull
 * photos the asking phone lacks. An original request must fetch the full file from its owner.
 * `copyAlbum` plants an older copy of an album on the other phone, so that name conflicts and
 * missing photos can be set up. `family` is filled by each test from `pair`, and sync workers are
 * run directly through `runSync`.
 */
package com.altalin.data.transfer

import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import com.altalin.AltaLinApplication
import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.local.entity.TransferState
import com.altalin.data.sync.AlbumRefreshRequester
import com.altalin.data.sync.OriginalFetchWorker
import com.altalin.data.sync.RefreshSummary
import com.altalin.data.sync.SyncPayloadWorker
import com.altalin.domain.repository.PairingGroupInfo
import com.altalin.domain.transfer.AssetKind
import com.altalin.domain.transfer.MediaSender
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.albums
import com.altalin.testing.groupId
import com.altalin.testing.otherPhone
import com.altalin.testing.pair
import com.altalin.testing.peerRow
import com.altalin.testing.sawOnLan
import com.altalin.testing.startReceiver
import com.altalin.testing.takePhoto
import com.altalin.testing.useTestWorkManager
import com.altalin.testing.worker
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Ana and Ben, each with a LAN receiver, in one family group. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeerSessionTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    /**
     * The tests read the unique work "altalin_one_shot_sync" from this test WorkManager.
     */
    private val workManager = useTestWorkManager()
    private val ana = TestDevice.app()
    private val ben = otherPhone("ben")
    private lateinit var family: PairingGroupInfo

    /** Starts both receivers, each phone seeing the other at its LAN address. */
    private suspend fun onOneLan() {
        // `startReceiver` returns the receiver and its port, and only the port is handed to the
        // other phone.
        ben.sawOnLan(ana, ana.startReceiver().second)
        ana.sawOnLan(ben, ben.startReceiver().second)
    }

    private suspend fun runSync(device: TestDevice) = withTimeout(60_000) { device.worker<SyncPayloadWorker>().doWork() }

    /** A copy of [album] on [device], last renamed an hour ago. */
    private suspend fun copyAlbum(device: TestDevice, album: Album) {
        val earlier = Instant.now().minusSeconds(3600)
        // `id = 0` and the target device's own group give a separate local row that keeps the sync
        // key. Timestamps an hour old make any later rename by the owner the newer one.
        device.db.albumDao().upsert(album.copy(id = 0, groupId = device.groupId(family), ownerPeerId = null, createdAt = earlier, updatedAt = earlier))
    }

    @Test
    fun aSessionStartsWithPeersRostersAndAlbumCatalogsReconciledOnBothSides() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        val cleo = otherPhone("cleo")
        // Cleo is paired only with Ana, so Ben can learn of her only through Ana's roster.
        pair(ana, "Ana", cleo, "Cleo")
        // Both have "Trip" and "Zoo"; Ana renamed Trip last, Ben renamed Zoo last. Only Ana has "Picnic".
        val trip = ana.albums.createAlbum("Trip")
        copyAlbum(ben, ana.db.albumDao().getById(trip)!!)
        val zoo = ben.albums.createAlbum("Zoo", ben.groupId(family))
        copyAlbum(ana, ben.db.albumDao().getById(zoo)!!)
        // Renaming after the copy makes Ana's "Trip" and Ben's "Zoo" the newer names.
        ana.albums.renameAlbum(trip, "Trip 2026")
        ben.albums.renameAlbum(zoo, "Zoo 2026")
        val picnic = ana.albums.createAlbum("Picnic")
        val photo = ana.takePhoto("IMG_9.png", Color.GREEN)
        // Picnic and its photo exist only on Ana's phone. Ben has no copy of the album.
        ana.albums.shareMediaIntoAlbum(picnic, listOf(photo))
        // The LAN is set up only after the albums and share, so the session at 503 is what brings
        // the two phones together.
        onOneLan()

        // A gossip-only session from Ben to Ana must return true within 60 s.
        assertTrue(withTimeout(60_000) { ben.get<MediaSender>("ktorMediaSenderProvider").gossipOnly(ana.fingerprint, ana.identity.publicKey()) })

        // Ana introduced Cleo, and her roster put Cleo in the family group on Ben's phone.
        val cleoOnBen = ben.db.peerDao().getByFingerprint(cleo.fingerprint)!!
        assertEquals("Cleo", cleoOnBen.displayName)
        // Cleo's row on Ben must carry her name and belong to Ben's family group.
        assertTrue(ben.groupId(family) in ben.db.peerGroupCrossRefDao().getGroupIdsForPeer(cleoOnBen.id))
        // Each side took the other's newer album name.
        val tripKey = ana.db.albumDao().getById(trip)!!.syncKey!!
        assertEquals("Trip 2026", ben.db.albumDao().getBySyncKey(tripKey)!!.name)
        assertEquals("Zoo 2026", ana.db.albumDao().getBySyncKey(ben.db.albumDao().getById(zoo)!!.syncKey!!)!!.name)
        // Ben lacked Picnic and pulled it: Ana queued its photo for him and asked for a sync.
        val queued = ana.db.mediaTransferDao().observeForMediaItem(photo).first().single()
        // The queued transfer is addressed to Ben's peer row on Ana, as a pending thumbnail.
        assertEquals(Triple(ana.peerRow(ben).id, AssetKind.THUMBNAIL, TransferState.PENDING), Triple(queued.peerId, queued.assetKind, queued.state))
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("altalin_one_shot_sync").get().single().state)
    }

    @Test
    fun refreshingAnAlbumGetsThePhotosThisPhoneLacks() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        // Ben's "Beach" got a photo while Ana was away (not seen lately): no transfer was made for her.
        val beach = ben.albums.createAlbum("Beach", ben.groupId(family))
        val photo = ben.takePhoto("IMG_1.png", Color.RED)
        // Zero transfers because Ana was not seen lately. This is why the photo must be pulled by
        // a refresh.
        assertEquals(0, ben.albums.shareMediaIntoAlbum(beach, listOf(photo)).transfersCreated)
        // Ana gets the album but not its photo.
        copyAlbum(ana, ben.db.albumDao().getById(beach)!!)
        onOneLan()

        val summary = withTimeout(60_000) { AlbumRefreshRequester(ana.albums, ana.get("ktorMediaPullerProvider")).requestAllAlbums() }
        // One album was asked about and none failed.
        assertEquals(RefreshSummary(albumsAsked = 1, albumsFailed = 0), summary)
        // Ben's sync sends what the refresh queued.
        assertEquals(ListenableWorker.Result.success(), runSync(ben))

        val hash = ben.db.mediaItemDao().getById(photo)!!.contentHash!!
        val received = ana.db.mediaItemDao().getByContentHash(hash)!!
        val anaBeach = ana.db.albumDao().getBySyncKey(ben.db.albumDao().getById(beach)!!.syncKey!!)!!
        assertEquals(listOf(received.id), ana.db.albumMediaCrossRefDao().getMediaIdsForAlbum(anaBeach.id))
    }

    @Test
    fun anOriginalIsFetchedFromItsOwnerAndReplacesTheThumbnail() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        // Both are on the LAN before the share, so the share creates a thumbnail transfer for Ana.
        onOneLan()
        val beach = ben.albums.createAlbum("Beach", ben.groupId(family))
        val photo = ben.takePhoto("IMG_1.png", Color.RED)
        ben.albums.shareMediaIntoAlbum(beach, listOf(photo))
        runSync(ben)
        val original = ben.db.mediaItemDao().getById(photo)!!
        val thumbnail = ana.db.mediaItemDao().getByContentHash(original.contentHash!!)!!
        assertEquals(LocalAvailability.THUMBNAIL_ONLY, thumbnail.localAvailability)

        val now = Instant.now()
        // The request is inserted directly and starts in its default state. The worker then asks
        // Ben for the original.
        ana.db.originalRequestDao().insertOrIgnore(OriginalRequest(mediaItemId = thumbnail.id, createdAt = now, updatedAt = now))
        assertEquals(ListenableWorker.Result.success(), withTimeout(60_000) { ana.worker<OriginalFetchWorker>().doWork() })
        // The worker only asks, so the request stays REQUESTING until the file arrives.
        assertEquals(OriginalRequestState.REQUESTING, ana.db.originalRequestDao().getByMediaItemId(thumbnail.id)!!.state)
        val asked = ben.db.mediaTransferDao().observeForMediaItem(photo).first().single { it.assetKind == AssetKind.ORIGINAL }
        // The ORIGINAL transfer goes to Ana and has no album id.
        assertEquals(ben.peerRow(ana).id to null, asked.peerId to asked.albumId)

        runSync(ben)
        val full = ana.db.mediaItemDao().getById(thumbnail.id)!!
        assertEquals(LocalAvailability.FULL_LOCAL, full.localAvailability)
        val bytes = { uri: String -> app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() } }
        // Both files are read through the content resolver and compared byte for byte.
        assertArrayEquals(bytes(original.contentUri), bytes(full.contentUri))
        // Receiving the original marks the request RECEIVED.
        assertEquals(OriginalRequestState.RECEIVED, ana.db.originalRequestDao().getByMediaItemId(thumbnail.id)!!.state)
        // Still the same item, in the same album.
        val anaBeach = ana.db.albumDao().getBySyncKey(ben.db.albumDao().getById(beach)!!.syncKey!!)!!
        assertEquals(listOf(full.id), ana.db.albumMediaCrossRefDao().getMediaIdsForAlbum(anaBeach.id))
    }
}
