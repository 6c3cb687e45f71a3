/*
 * Checks album and group management on one test device by calling the repositories and then
 * reading the results straight from the Room DAOs. Each test gets its own `device` and `db`, and
 * it fetches the album and group repositories from the device's graph by provider name each time
 * they are read. The first test sets up WorkManager before it shares, because the share use case
 * asks for a sync through `WorkManagerSyncTrigger`. The `@After` hook drops that instance again.
 * `family` is worked out again each time it is read, and the tests compare album and group ids
 * against it.
 */
package com.altalin.data.repository

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.altalin.AltaLinApplication
import com.altalin.data.local.entity.Peer
import com.altalin.data.media.MediaRepository
import com.altalin.data.sync.WorkManagerSyncTrigger
import com.altalin.domain.repository.AlbumRepository
import com.altalin.domain.repository.EntitlementRepository
import com.altalin.domain.usecase.ShareMediaIntoAlbumUseCase
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.imageBytes
import com.altalin.testing.putOnPhone
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumsAndGroupsTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()
    private val device = TestDevice.app()
    private val db = device.db
    /**
     * Resolved from the device's graph on every access through the provider key, so there is no
     * cached instance across calls.
     */
    private val albums: AlbumRepository get() = device.get("bindAlbumRepositoryProvider")
    private val groups: GroupRepositoryImpl get() = device.get("groupRepositoryImplProvider")
    /**
     * Runs `resolve` again, blocking, on every read. The assertions at 71, 97 and 107 depend on it
     * giving back the same default group id each time.
     */
    private val family get() = runBlocking { DefaultGroupResolver(db, db.groupDao(), Clock.systemUTC()).resolve() }

    /** WorkManager's test instance is process-wide: later tests get their own. */
    @After
    fun releaseWorkManager() = WorkManagerImpl.setDelegate(null)

    @Test
    fun albumsAreCreatedRenamedSharedToAnotherGroupAndLeft() = runBlocking {
        // A synchronous executor makes work requested during the share get recorded inline, before
        // the assertions run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        putOnPhone(app, "kite.jpg", imageBytes(Color.RED))
        device.get<MediaRepository>("mediaRepositoryProvider").scanAndReconcile()
        // `single()` fails unless the scan indexed exactly one item, and `!!` requires that item
        // to have a MediaStore id. That id is then mapped to the local item id.
        val photo = db.mediaItemDao().getAllMediaStoreIds().single()!!.let { db.mediaItemDao().getByMediaStoreId(it)!!.id }
        device.peers.setSelfDisplayName("Me")
        val cousins = groups.createGroup("Cousins")

        val trip = albums.createAlbum(" Trip ")
        albums.renameAlbum(trip, "Road trip")
        albums.renameAlbum(trip, "   ")
        assertEquals("Road trip", db.albumDao().getById(trip)!!.name)
        // The use case is built by hand from the album repository, the item DAO, the graph's
        // thumbnail generator and a WorkManager sync trigger.
        val share = ShareMediaIntoAlbumUseCase(albums, db.mediaItemDao(), device.get("bindThumbnailGeneratorProvider"), WorkManagerSyncTrigger(app))
        share(trip, listOf(photo))

        // To another group, as the albums screen does: a new album of the same name there, holding the same media.
        val source = albums.observeAlbumWithMedia(trip).first()!!
        // The copy takes the name as stored, which is the last accepted rename, and is created in
        // `cousins` instead of the default group.
        val copy = albums.createAlbum(source.album.name, cousins)
        share(copy, source.media.map { it.id })
        assertEquals(cousins, db.albumDao().getById(copy)!!.groupId)
        assertEquals(listOf(photo), albums.observeAlbumWithMedia(copy).first()!!.media.map { it.id })
        assertEquals(family, db.albumDao().getById(trip)!!.groupId)

        // Leaving sets `leftAt` on the row instead of deleting it. It empties only this album's
        // media links: the copy in the other group still counts one.
        albums.leaveAlbum(trip)
        assertNotNull(db.albumDao().getById(trip)!!.leftAt)
        assertEquals(0, db.albumMediaCrossRefDao().countInAlbum(trip))
        assertEquals(1, db.albumMediaCrossRefDao().countInAlbum(copy))
    }

    @Test
    fun groupsAreCreatedRenamedAndLeftAndMembersRemoved() = runBlocking {
        // This is a precondition: the entitlement must allow group creation before the test
        // creates one.
        assertTrue(device.get<EntitlementRepository>("entitlementRepositoryImplProvider").canCreateGroup.first())
        // The id returned for the self peer is the one expected to be the new group's only member
        // at 85.
        val self = device.peers.setSelfDisplayName("Me")
        val cousins = groups.createGroup("  Cousins ")
        assertEquals("Cousins", db.groupDao().getById(cousins)!!.name)
        assertEquals(listOf(self), db.peerGroupCrossRefDao().getPeerIdsForGroup(cousins))
        // `renameGroup` reports success with true. A blank name gives false and keeps "Cousins &
        // co".
        assertTrue(groups.renameGroup(cousins, "Cousins & co"))
        assertFalse(groups.renameGroup(cousins, "  "))
        assertEquals("Cousins & co", groups.getGroupInfo(cousins)!!.name)

        // The sync key is read before leaving, because the group row is deleted and the removal
        // record is looked up by this key plus the device's fingerprint.
        val syncKey = db.groupDao().getById(cousins)!!.syncKey
        assertTrue(groups.leaveGroup(cousins))
        assertNull(db.groupDao().getById(cousins))
        assertTrue(db.groupMemberRemovalDao().exists(syncKey, device.fingerprint))

        val ann = device.peers.addFamilyMember(" Ann ")
        // Gives Ann a fingerprint, so removing her can be recorded under "fp-ann".
        db.peerDao().upsert(db.peerDao().getById(ann)!!.copy(publicKeyFingerprint = "fp-ann"))
        assertEquals(listOf("Ann"), device.peers.observeFamilyMembersInGroup(family).first().map { it.displayName })
        device.peers.removeFamilyMember(ann)
        assertTrue(db.removedPeerDao().contains("fp-ann"))
        // Paired again later under a new row, the removed member stays out of the family.
        db.peerDao().upsert(Peer(displayName = "Ann", publicKeyFingerprint = "fp-ann", createdAt = Instant.now()))
        // The new row with the removed fingerprint is filtered out, so no family member is listed.
        assertEquals(emptyList<Peer>(), device.peers.observeFamilyMembers().first())
    }

    @Test
    fun theLastGroupCannotBeLeftNorAnUnknownOne() = runBlocking {
        // `only` is the default and only group. Leaving it, or the unknown id `only + 1`, returns
        // false, keeps the row and records no removal.
        val only = family
        assertFalse(groups.leaveGroup(only))
        assertFalse(groups.leaveGroup(only + 1))
        assertNotNull(db.groupDao().getById(only))
        assertTrue(db.groupMemberRemovalDao().getAll().isEmpty())
    }
}
