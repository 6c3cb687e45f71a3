/*
 * Builds a version-1 database file by hand with raw SQL and one row per table, then opens it with
 * buildAltaLinDatabase so Room runs its migrations up to version 15. The asserts read the old rows
 * back through the DAOs and check what the migrations must add. A default group named "Family
 * Circle" must hold the existing peer and album. The media item, with one ACKED transfer, must end
 * up fully local with one of one synced. The raw file must be written and closed before Room opens
 * it, because Room picks the migrations from the stored version.
 */
package com.altalin.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.altalin.data.local.entity.LocalAvailability
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AltaLinDatabaseMigrationTest {
    @Test
    fun aVersion1DatabaseMigratesTo15AndKeepsItsRows() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // getDatabasePath gives the file Room will open for DATABASE_NAME. The databases directory
        // may not exist yet in a fresh sandbox, so it is created before openOrCreateDatabase.
        val file = context.getDatabasePath(AltaLinDatabase.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        // Version 1: today's tables minus every column, index and table that a migration adds.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            listOf(
                "CREATE TABLE `albums` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `is_shared_with_family` INTEGER NOT NULL, `cover_media_item_id` INTEGER, `owner_peer_id` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)",
                "CREATE TABLE `media_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `media_store_id` INTEGER NOT NULL, `content_uri` TEXT NOT NULL, `absolute_path_cache_hint` TEXT, `display_name` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `date_taken_utc` INTEGER, `width` INTEGER, `height` INTEGER, `duration_ms` INTEGER, `content_hash` TEXT, `encrypted_blob_ref` TEXT, `wrapped_key_id` TEXT, `sync_status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)",
                "CREATE TABLE `peers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `display_name` TEXT NOT NULL, `public_key_fingerprint` TEXT, `is_self` INTEGER NOT NULL, `last_seen_at` INTEGER, `created_at` INTEGER NOT NULL)",
                "CREATE TABLE `media_transfers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `media_item_id` INTEGER NOT NULL, `peer_id` INTEGER NOT NULL, `album_id` INTEGER, `state` TEXT NOT NULL, `bytes_transferred` INTEGER NOT NULL, `total_bytes` INTEGER, `attempt_count` INTEGER NOT NULL, `last_attempt_at` INTEGER, `error_message` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX `index_media_transfers_media_item_id_peer_id_album_id` ON `media_transfers` (`media_item_id`, `peer_id`, `album_id`)",
                "CREATE TABLE `album_media_cross_ref` (`album_id` INTEGER NOT NULL, `media_item_id` INTEGER NOT NULL, `added_at` INTEGER NOT NULL, `sort_index` INTEGER NOT NULL, PRIMARY KEY(`album_id`, `media_item_id`))",
                "CREATE INDEX `index_album_media_cross_ref_media_item_id` ON `album_media_cross_ref` (`media_item_id`)",
                "CREATE INDEX `index_album_media_cross_ref_album_id_added_at` ON `album_media_cross_ref` (`album_id`, `added_at`)",
                "INSERT INTO peers VALUES (1, 'Ana', 'fp-ana', 0, NULL, 1000)",
                "INSERT INTO albums VALUES (1, 'Trip', 1, NULL, NULL, 1000, 2000)",
                "INSERT INTO media_items (id, media_store_id, content_uri, display_name, mime_type, size_bytes, sync_status, created_at, updated_at) VALUES (1, 7, 'content://media/7', 'a.jpg', 'image/jpeg', 10, 'SYNCED', 1000, 2000)",
                "INSERT INTO media_transfers VALUES (1, 1, 1, 1, 'ACKED', 10, 10, 1, 1500, NULL, 1000, 2000)",
                "INSERT INTO album_media_cross_ref VALUES (1, 1, 1000, 0)",
            ).forEach(old::execSQL)
            // This sets SQLite's user_version to 1, which is what tells Room to run the migrations
            // starting from version 1.
            old.version = 1
        }

        // Room opens the file lazily, so the migrations run on the first DAO call below.
        val db = buildAltaLinDatabase(context)

        // The peer is found by the fingerprint it was inserted with, because migrations may
        // renumber or reshape rows while the fingerprint column stays the same.
        val peer = db.peerDao().getByFingerprint("fp-ana")!!
        val groupId = db.groupDao().getDefaultGroupId()!!
        assertEquals("Family Circle", db.groupDao().getById(groupId)!!.name)
        assertEquals(listOf(groupId), db.peerGroupCrossRefDao().getGroupIdsForPeer(peer.id))
        assertEquals(groupId, db.albumDao().getById(1)!!.groupId)
        val item = db.mediaItemDao().getById(1)!!
        // The old row had no availability or sync columns. The expected values are FULL_LOCAL,
        // with 1 synced out of 1, given its single ACKED transfer of 10 out of 10 bytes.
        assertEquals(listOf(LocalAvailability.FULL_LOCAL, 1, 1), listOf(item.localAvailability, item.syncedCount, item.syncTotal))
        assertEquals(listOf(1L), db.albumMediaCrossRefDao().getMediaIdsForAlbum(1))
        // 15 is the schema version the migration chain must reach.
        assertEquals(15, db.openHelper.readableDatabase.version)
        db.close()
    }
}
