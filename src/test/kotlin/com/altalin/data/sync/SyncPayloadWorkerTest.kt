/*
 * Drives Ben's `SyncPayloadWorker` directly with `doWork` and checks three things afterwards:
 * Ben's transfer row, his item's sync rollup, and what arrived in Ana's database. The paths
 * covered are LAN delivery, the relay when there is no LAN path, a failed send with backoff and
 * manual retry, a peer whose attempts are used up, WorkManager unique-work policy, and the relay
 * wake-drain window. The relay is started once for the class in the companion object. Each test
 * pairs the phones again and fills `family`. `benSharesAPhoto` caches Ben's album id in `beach`,
 * so later shares in the same test reuse it.
 */
package com.altalin.data.sync

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import com.altalin.AltaLinApplication
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.SyncStatus
import com.altalin.data.local.entity.TransferState
import com.altalin.domain.repository.PairingGroupInfo
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.albums
import com.altalin.testing.groupId
import com.altalin.testing.otherPhone
import com.altalin.testing.pair
import com.altalin.testing.peerRow
import com.altalin.testing.sawOnLan
import com.altalin.testing.startReceiver
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelay
import com.altalin.testing.takePhoto
import com.altalin.testing.useTestWorkManager
import com.altalin.testing.waitUntil
import com.altalin.testing.worker
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.relay.RelayStandIn

/** Ben shares a photo into an album of the group he and Ana are in; his sync worker sends it to her. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncPayloadWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    /**
     * The test WorkManager lets the tests inspect and cancel the unique work named
     * "altalin_one_shot_sync".
     */
    private val workManager = useTestWorkManager()
    private val ana = TestDevice.app()
    private val ben = otherPhone("ben")

    @After
    fun stopPresence() {
        // Runs after each test so relay presence started by a test does not carry over.
        app.relayPresenceManager.stopIfIdle()
    }

    /**
     * Holds Ben's item id, its transfer id, and the album's sync key. The sync key is how Ana's
     * copy of the album is found.
     */
    private class Shared(val photo: Long, val transfer: Long, val album: String)

    private lateinit var family: PairingGroupInfo
    /**
     * JUnit makes a new instance per test, so this is null at the start of each test and the first
     * share creates "Beach".
     */
    private var beach: Long? = null

    /** Ben shares a new photo into his album "Beach" (made at the first share). */
    private suspend fun benSharesAPhoto(name: String = "IMG_1.png", color: Int = Color.RED): Shared {
        val photo = ben.takePhoto(name, color)
        val album = beach ?: ben.albums.createAlbum("Beach", ben.groupId(family)).also { beach = it }
        // Exactly one transfer is expected, for Ana, who was marked as seen before each share.
        assertEquals(1, ben.albums.shareMediaIntoAlbum(album, listOf(photo)).transfersCreated)
        // `single()` would fail if the share had queued more than one transfer for the photo.
        val transfer = ben.db.mediaTransferDao().observeForMediaItem(photo).first().single().id
        return Shared(photo, transfer, ben.db.albumDao().getById(album)!!.syncKey!!)
    }

    /**
     * Caps a sync run at 60 s, so a stuck send fails the test instead of hanging it.
     */
    private suspend fun runBensSync() = withTimeout(60_000) { ben.worker<SyncPayloadWorker>().doWork() }

    private suspend fun stateOf(shared: Shared) = ben.db.mediaTransferDao().observeForMediaItem(shared.photo).first().single()

    private suspend fun assertAnaHas(shared: Shared) {
        // Ana's copy is matched by content hash, since item ids differ between the two databases.
        val hash = ben.db.mediaItemDao().getById(shared.photo)!!.contentHash!!
        val received = ana.db.mediaItemDao().getByContentHash(hash)!!
        assertEquals(LocalAvailability.THUMBNAIL_ONLY, received.localAvailability)
        val album = ana.db.albumDao().getBySyncKey(shared.album)!!
        assertEquals("Beach", album.name)
        assertTrue(received.id in ana.db.albumMediaCrossRefDao().getMediaIdsForAlbum(album.id))
    }

    @Test
    fun aSharedPhotoIsSentOverTheLanAndItsStatusRollsUp() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        val (receiver, port) = ana.startReceiver()
        ben.sawOnLan(ana, port)
        val shared = benSharesAPhoto()
        // Before any sync, the new transfer keeps the item's rollup at PENDING.
        assertEquals(SyncStatus.PENDING, ben.db.mediaItemDao().getById(shared.photo)!!.syncStatusRollup)

        assertEquals(ListenableWorker.Result.success(), runBensSync())
        assertEquals(TransferState.ACKED, stateOf(shared).state)
        assertEquals(SyncStatus.SYNCED, ben.db.mediaItemDao().getById(shared.photo)!!.syncStatusRollup)
        assertAnaHas(shared)
        receiver.destroy()
    }

    @Test
    fun withoutALanPathThePhotoGoesThroughTheRelay() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        app.relayPresenceManager.ensureRunning()
        // The relay path needs Ana online there, so the test waits until the relay reports her
        // fingerprint.
        waitUntil { relay.isOnline(ana.fingerprint) }
        // With no LAN sighting, marking Ana as recently seen is what makes the share create a
        // transfer for her.
        ben.db.peerDao().touchLastSeen(ben.peerRow(ana).id, Instant.now())
        val shared = benSharesAPhoto()

        assertEquals(ListenableWorker.Result.success(), runBensSync())
        assertEquals(SyncStatus.SYNCED, ben.db.mediaItemDao().getById(shared.photo)!!.syncStatusRollup)
        assertAnaHas(shared)
    }

    @Test
    fun aFailedSendIsRecordedAndRetriedAfterItsBackoffOrOnRequest() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        ben.db.peerDao().touchLastSeen(ben.peerRow(ana).id, Instant.now())
        val shared = benSharesAPhoto()

        // Ana is nowhere: no LAN receiver, not on the relay.
        assertEquals(ListenableWorker.Result.success(), runBensSync())
        val failed = stateOf(shared)
        // One failed attempt is recorded, and the rollup follows it to FAILED.
        assertEquals(TransferState.FAILED to 1, failed.state to failed.attemptCount)
        assertEquals(SyncStatus.FAILED, ben.db.mediaItemDao().getById(shared.photo)!!.syncStatusRollup)
        // A follow-up run is due when the backoff (60 s, doubled per attempt made) ends...
        val followUp = workManager.getWorkInfosForUniqueWork("altalin_one_shot_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, followUp.state)
        // The window accepts 100 000 to 120 000 ms. The message prints the actual delay if it
        // falls outside.
        assertTrue("${followUp.initialDelayMillis}", followUp.initialDelayMillis in 100_000L..120_000L)
        // ...and until then a run leaves the transfer alone.
        runBensSync()
        // The attempt count stays at 1, which proves the run inside the backoff did not try again.
        assertEquals(1, stateOf(shared).attemptCount)

        // Asked to retry, it is due at once, and a sync is requested.
        workManager.cancelAllWork().result.get()
        TransferFailureReporter(ben.db.mediaTransferDao(), WorkManagerSyncTrigger(ben.context), Clock.systemUTC()).retry(shared.photo)
        val reset = stateOf(shared)
        // `retry` puts the state back to PENDING, the count to zero and the last-attempt time to
        // null.
        assertEquals(Triple(TransferState.PENDING, 0, null), Triple(reset.state, reset.attemptCount, reset.lastAttemptAt))
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("altalin_one_shot_sync").get().single().state)
    }

    @Test
    fun aPeerThatUsedUpItsAttemptsWaitsUntilItAnswersAgain() = runBlocking<Unit> {
        family = pair(ana, "Ana", ben, "Ben")
        val (receiver, port) = ana.startReceiver()
        ben.sawOnLan(ana, port)
        val exhausted = benSharesAPhoto()
        val dao = ben.db.mediaTransferDao()
        // Ten unreachable attempts, as ten runs leave them.
        repeat(TransferRetryPolicy.MAX_ATTEMPTS) { dao.markInProgress(listOf(exhausted.transfer), Instant.EPOCH) }
        dao.markState(exhausted.transfer, TransferState.FAILED, Instant.now(), "unreachable")
        runBensSync()
        // Even with a receiver up, the exhausted transfer is not retried and stays FAILED.
        assertEquals(TransferState.FAILED, stateOf(exhausted).state)

        // A new photo reaches Ana: she answers, and the waiting transfer starts over.
        val fresh = benSharesAPhoto("IMG_2.png", Color.BLUE)
        runBensSync()
        assertEquals(TransferState.ACKED, stateOf(fresh).state)
        // Once Ana answers for the fresh photo, the exhausted transfer is back at PENDING with
        // zero attempts, and the next run delivers it.
        assertEquals(TransferState.PENDING to 0, stateOf(exhausted).let { it.state to it.attemptCount })
        runBensSync()
        assertEquals(TransferState.ACKED, stateOf(exhausted).state)
        receiver.destroy()
    }

    @Test
    fun aOneShotSyncReplacesAWaitingChainButQueuesBehindALiveOne() = runBlocking<Unit> {
        // The network constraint means this request is enqueued but not running, which stands for
        // a waiting chain.
        val waiting = OneTimeWorkRequestBuilder<SyncPayloadWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        workManager.enqueueUniqueWork("altalin_one_shot_sync", ExistingWorkPolicy.REPLACE, waiting).result.get()
        SyncScheduler.enqueueOneShotSync(app)
        val fresh = workManager.getWorkInfosForUniqueWork("altalin_one_shot_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, fresh.state)
        // A different id shows the waiting request was replaced, not kept.
        assertTrue(fresh.id != waiting.id)

        // Work queued behind it is BLOCKED: the chain is live, so a new sync is appended.
        workManager.enqueueUniqueWork("altalin_one_shot_sync", ExistingWorkPolicy.APPEND, OneTimeWorkRequestBuilder<SyncPayloadWorker>().build()).result.get()
        SyncScheduler.enqueueOneShotSync(app)
        val states = workManager.getWorkInfosForUniqueWork("altalin_one_shot_sync").get().map { it.state }
        // Sorting by enum order puts ENQUEUED before BLOCKED, so the check does not depend on list
        // order. Three entries mean the one-shot sync was appended to the live chain.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED, WorkInfo.State.BLOCKED), states.sorted())
    }

    @Test
    fun theWakeDrainWindowEscalatesOnlyWhenWorkIsLeftInTheBackground() = runTest {
        // `runTest` uses virtual time, so the 90 s window passes at once and elapsed time is read
        // from `testScheduler`.
        val window = RelayWakeDrainWindow(windowMs = 90_000, escalationWindowMs = 30_000, pollIntervalMs = 1_000)
        var escalations = 0
        var start = testScheduler.currentTime
        window.await(hasInFlightWork = { true }, isForeground = { true }, onEscalate = { escalations++ })
        // In the foreground with work in flight, the window runs its full 90 000 ms and never
        // escalates.
        assertEquals(0 to 90_000L, escalations to testScheduler.currentTime - start)

        // The app leaves the foreground 75 s in, while work is still in flight.
        start = testScheduler.currentTime
        window.await(hasInFlightWork = { true }, isForeground = { testScheduler.currentTime - start < 75_000 }, onEscalate = { escalations++ })
        // Leaving the foreground at 75 000 ms with work still in flight escalates once and ends
        // the wait right there.
        assertEquals(1 to 75_000L, escalations to testScheduler.currentTime - start)
    }

    companion object {
        /**
         * One relay serves every test in the class. It is set before any test runs and stopped
         * after all of them.
         */
        lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun startStandIn() {
            relay = startRelay(RelayStandIn())
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = stopRelay(relay)
    }
}
