package com.altalin.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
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

/**
 * An older file reaches version 15 only through migrations chained step by step. After migrating,
 * Room checks the tables against these entities, so each migration's SQL must match the entity
 * definitions, including defaults and index names.
 */
@Database(
    entities = [
        AlbumEntity::class,
        MediaItemEntity::class,
        PeerEntity::class,
        MediaTransferEntity::class,
        RemovedPeerEntity::class,
        OriginalRequestEntity::class,
        InviteEntity::class,
        GroupEntity::class,
        PeerGroupCrossRef::class,
        GroupMemberRemovalEntity::class,
    ],
    version = 15,
    exportSchema = false,
)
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
         * Changing this name makes the app open a different, empty database file instead of
         * migrating the existing one.
         */
        const val DATABASE_NAME = "altalin.db"
    }
}
