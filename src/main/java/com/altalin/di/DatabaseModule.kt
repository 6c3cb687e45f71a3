package com.altalin.di

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.altalin.data.local.MIGRATION_10_11
import com.altalin.data.local.MIGRATION_11_12
import com.altalin.data.local.MIGRATION_12_13
import com.altalin.data.local.MIGRATION_13_14
import com.altalin.data.local.MIGRATION_14_15
import com.altalin.data.local.MIGRATION_1_2
import com.altalin.data.local.MIGRATION_2_3
import com.altalin.data.local.MIGRATION_3_4
import com.altalin.data.local.MIGRATION_4_5
import com.altalin.data.local.MIGRATION_5_6
import com.altalin.data.local.MIGRATION_6_7
import com.altalin.data.local.MIGRATION_7_8
import com.altalin.data.local.MIGRATION_8_9
import com.altalin.data.local.MIGRATION_9_10
import com.altalin.data.local.AltaLinDatabase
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
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

// Real Room database + every DAO.
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Singleton so the whole app shares one Room database object and its connections. The file
     * name "altalin.db" identifies the on-disk data, so renaming it opens a fresh, empty database
     * and leaves the old file behind. No destructive fallback is set, so a gap in the migration
     * chain between an installed schema version and the current one makes Room throw when the
     * database opens, instead of wiping data.
     */
    @Provides
    @Singleton
    fun provideAltaLinDatabase(@ApplicationContext context: Context): AltaLinDatabase =
        Room.databaseBuilder(context, AltaLinDatabase::class.java, "altalin.db")
            // WAL keeps readers and the single writer from blocking each other.
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            // Turn on SQLite foreign-key enforcement each time a connection is opened.
            .addCallback(object : RoomDatabase.Callback() {
                override fun onOpen(db: SupportSQLiteDatabase) {
                    db.execSQL("PRAGMA foreign_keys=ON;")
                }
            })
            // Explicit migrations only. Each schema bump needs an explicit
            // Migration registered here.
            .addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
                MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15,
            )
            .build()

    /**
     * DAO providers are unscoped. Hilt calls them per injection, but each DAO comes from the
     * single database above, so all DAOs share its connections and transactions.
     */
    @Provides
    fun provideMediaItemDao(db: AltaLinDatabase): MediaItemDao = db.mediaItemDao()

    @Provides
    fun provideAlbumDao(db: AltaLinDatabase): AlbumDao = db.albumDao()

    @Provides
    fun provideAlbumMediaCrossRefDao(db: AltaLinDatabase): AlbumMediaCrossRefDao = db.albumMediaCrossRefDao()

    @Provides
    fun providePeerDao(db: AltaLinDatabase): PeerDao = db.peerDao()

    @Provides
    fun provideMediaTransferDao(db: AltaLinDatabase): MediaTransferDao = db.mediaTransferDao()

    @Provides
    fun provideOriginalRequestDao(db: AltaLinDatabase): OriginalRequestDao = db.originalRequestDao()

    @Provides
    fun provideInviteDao(db: AltaLinDatabase): InviteDao = db.inviteDao()

    @Provides
    fun provideRemovedPeerDao(db: AltaLinDatabase): RemovedPeerDao = db.removedPeerDao()

    @Provides
    fun provideGroupDao(db: AltaLinDatabase): GroupDao = db.groupDao()

    @Provides
    fun providePeerGroupCrossRefDao(db: AltaLinDatabase): PeerGroupCrossRefDao = db.peerGroupCrossRefDao()

    @Provides
    fun provideGroupMemberRemovalDao(db: AltaLinDatabase): GroupMemberRemovalDao = db.groupMemberRemovalDao()
}
