/*
 * Declares the app's Room database: eleven entity tables, plus one abstract DAO accessor per table
 * area that Room implements in a generated subclass. Callers get the DAOs from a database instance
 * and do not touch the tables directly. Schema changes go through the version number together with
 * matching Migration objects.
 */
package com.altalin.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.altalin.data.local.converter.Converters
import com.altalin.data.local.dao.AlbumDao
import com.altalin.data.local.dao.AlbumMediaCrossRefDao
import com.altalin.data.local.dao.GroupDao
import com.altalin.data.local.dao.GroupMemberRemovalDao
import com.altalin.data.local.dao.InviteDao
import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.local.dao.OriginalRequestDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.dao.PeerGroupCrossRefDao
import com.altalin.data.local.dao.RemovedPeerDao
import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.AlbumMediaCrossRef
import com.altalin.data.local.entity.Group
import com.altalin.data.local.entity.GroupMemberRemoval
import com.altalin.data.local.entity.Invite
import com.altalin.data.local.entity.MediaItem
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.PeerGroupCrossRef
import com.altalin.data.local.entity.RemovedPeer

/**
 * version must be raised with every schema change and paired with a Migration ending at it, or
 * Room fails on open; exportSchema = false writes no schema JSON at build time.
 */
@Database(
    entities = [
        Album::class,
        MediaItem::class,
        Peer::class,
        MediaTransfer::class,
        RemovedPeer::class,
        OriginalRequest::class,
        Invite::class,
        Group::class,
        PeerGroupCrossRef::class,
        GroupMemberRemoval::class,
        AlbumMediaCrossRef::class,
    ],
    version = 15,
    exportSchema = false,
)
/**
 * Converters maps field types SQLite cannot store directly, and applies to every entity and DAO
 * here.
 */
@TypeConverters(Converters::class)
abstract class AltaLinDatabase : RoomDatabase() {
    abstract fun albumDao(): AlbumDao
    abstract fun mediaItemDao(): MediaItemDao
    abstract fun peerDao(): PeerDao
    abstract fun mediaTransferDao(): MediaTransferDao
    abstract fun albumMediaCrossRefDao(): AlbumMediaCrossRefDao
    abstract fun removedPeerDao(): RemovedPeerDao
    abstract fun originalRequestDao(): OriginalRequestDao
    abstract fun inviteDao(): InviteDao
    abstract fun groupDao(): GroupDao
    abstract fun peerGroupCrossRefDao(): PeerGroupCrossRefDao
    abstract fun groupMemberRemovalDao(): GroupMemberRemovalDao

    companion object {
        /**
         * Name of the on-disk file; changing it opens a new empty database instead of migrating
         * the existing one.
         */
        const val DATABASE_NAME = "altalin.db"
    }
}
