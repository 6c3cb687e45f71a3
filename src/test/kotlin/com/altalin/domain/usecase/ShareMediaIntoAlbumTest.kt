/*
 * Shares local media into albums with `ShareMediaIntoAlbumUseCase` and checks three things: the
 * `ShareResult`, the transfer rows, and the one-shot sync requests. Files are put on the phone and
 * indexed through the MediaStore scan. Peers are inserted with chosen last-seen times and groups.
 * WorkManager is set up before each test and released after it, so `syncRequests` counts only that
 * test's requests. The tests check that undecodable or unknown items are reported as unsupported,
 * that only recent peers in the album's group are targeted (at most ten), and that a sync is
 * requested only when something was shared.
 */
package com.altalin.domain.usecase

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.altalin.AltaLinApplication
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.PeerGroupCrossRef
import com.altalin.data.local.entity.RemovedPeer
import com.altalin.data.media.MediaRepository
import com.altalin.data.repository.DefaultGroupResolver
import com.altalin.data.sync.WorkManagerSyncTrigger
import com.altalin.domain.model.ShareResult
import com.altalin.domain.repository.AlbumRepository
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareMediaIntoAlbumTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    private val device = TestDevice.app()
    private val db = device.db
    private val albums: AlbumRepository get() = device.get("bindAlbumRepositoryProvider")
    // Built as the graph's view models build it.
    private val share get() = ShareMediaIntoAlbumUseCase(albums, db.mediaItemDao(), device.get("bindThumbnailGeneratorProvider"), WorkManagerSyncTrigger(app))
    private val now = Instant.now()

    @Before
    fun workManager() {
        // Runs before every test, so each share in every test can record its sync request.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** WorkManager's test instance is process-wide: later tests get their own. */
    @After
    fun releaseWorkManager() = WorkManagerImpl.setDelegate(null)

    /**
     * Counts all work under the one-shot name, which is how many sync requests were made.
     */
    private fun syncRequests() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("altalin_one_shot_sync").get().size

    /** Indexes [names] put on the phone (garbage bytes for names starting with "broken"); returns their item ids. */
    private suspend fun onPhone(vararg names: String): List<Long> {
        // Names starting with "broken" get 600 bytes that are not an image. The others get a real
        // image whose colour changes with the index, so each file's bytes differ.
        names.forEachIndexed { i, n -> putOnPhone(app, n, if (n.startsWith("broken")) ByteArray(600) { (it * 37).toByte() } else imageBytes(Color.rgb(i * 40, 90, 200))) }
        device.get<MediaRepository>("mediaRepositoryProvider").scanAndReconcile()
        // Items are found by display name plus the size MediaStore reports for that name.
        return names.map { n -> db.mediaItemDao().getByDisplayNameAndSize(n, sizeOf(n))!!.id }
    }

    private fun sizeOf(name: String): Long = app.contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_size"), "_display_name = ?", arrayOf(name), null)!!
        .use { it.moveToFirst(); it.getLong(0) }

    /**
     * Upserts the peer and then links the returned id to `group`.
     */
    private suspend fun member(name: String, group: Long, seen: Instant?, fingerprint: String = "fp-$name"): Long =
        db.peerDao().upsert(Peer(displayName = name, publicKeyFingerprint = fingerprint, lastSeenAt = seen, createdAt = now))
            .also { db.peerGroupCrossRefDao().insert(PeerGroupCrossRef(peerId = it, groupId = group)) }

    @Test
    fun decodableItemsGoIntoNewAndExistingAlbumsWithOneTransferPerActiveMemberAndASync() = runBlocking {
        val (sea, hill, broken, lake) = onPhone("sea.jpg", "hill.jpg", "broken.jpg", "lake.jpg")
        val family = DefaultGroupResolver(db, db.groupDao(), Clock.systemUTC()).resolve()
        member("Ann", family, now.minus(Duration.ofDays(1)))
        member("Bob", family, now.minus(Duration.ofHours(1)))
        // Cy, last seen 8 days ago, falls outside the 7-day window. Dee is active but in another
        // group.
        member("Cy", family, now.minus(Duration.ofDays(8)))
        member("Dee", DefaultGroupResolver(db, db.groupDao(), Clock.systemUTC()).resolveBySyncKey("other", "Cousins"), now)

        val album = albums.createAlbum("  Summer ")
        assertEquals(family, db.albumDao().getById(album)!!.groupId)
        // The list holds four ids: `sea` twice, and `broken`, which can't be decoded and is
        // returned as unsupported.
        assertEquals(ShareResult(2, 4, 2, 2, unsupported = listOf(broken)), share(album, listOf(sea, hill, broken, sea)))
        assertEquals(1, syncRequests())
        // Lists the distinct names of peers that got a transfer, sorted, joined through `peer_id`.
        val peers = db.openHelper.readableDatabase.query("SELECT DISTINCT p.display_name FROM media_transfers t JOIN peers p ON p.id = t.peer_id ORDER BY 1")
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        // Only Ann and Bob qualify: Cy is stale and Dee is outside the album's group.
        assertEquals(listOf("Ann", "Bob"), peers)

        // Into the existing album: only the new item is added and sent.
        assertEquals(ShareResult(1, 2, 2, 2), share(album, listOf(hill, lake)))
    }

    @Test
    fun nothingDecodableSharesNothingAndAsksForNoSync() = runBlocking {
        val (broken) = onPhone("broken.jpg")
        val album = albums.createAlbum("Empty")
        // `9_999L` is an id with no item, and it is reported unsupported along with `broken`.
        assertEquals(ShareResult(0, 0, 0, 0, unsupported = listOf(broken, 9_999L)), share(album, listOf(broken, 9_999L)))
        assertEquals(0, syncRequests())
        // Nothing decodable means no links and no sync request.
        assertEquals(0, db.albumMediaCrossRefDao().countInAlbum(album))
    }

    @Test
    fun recipientsAreTheGroupsPeersSeenInTheLastSevenDaysAtMostTenMostRecentFirst() = runBlocking {
        val (photo) = onPhone("one.jpg")
        val family = DefaultGroupResolver(db, db.groupDao(), Clock.systemUTC()).resolve()
        // P1 to P12 were seen 12 to 144 hours ago, so all are inside 7 days and P1 is the most
        // recent.
        val recent = (1..12).map { member("P$it", family, now.minus(Duration.ofHours(it * 12L))) }
        // 7 days and 60 s ago, just past the cutoff.
        member("Stale", family, now.minus(Duration.ofDays(7)).minusSeconds(60))
        member("Never", family, null)
        member("Removed", family, now, fingerprint = "fp-removed")
        // Recording the fingerprint as removed keeps this recently seen member out.
        db.removedPeerDao().upsert(RemovedPeer(fingerprint = "fp-removed", displayName = "Removed", removedAt = now))

        val album = albums.createAlbum("Cutoff")
        // Twelve peers qualify, and the cap limits them to 10.
        assertEquals(10, share(album, listOf(photo)).peersTargeted)
        val targeted = db.openHelper.readableDatabase.query("SELECT peer_id FROM media_transfers ORDER BY peer_id")
            .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        // P1 to P12 were inserted in that order, so ordering by `peer_id` lists them most recent
        // first, and the first ten are the ones targeted.
        assertEquals(recent.take(10), targeted)
    }
}
