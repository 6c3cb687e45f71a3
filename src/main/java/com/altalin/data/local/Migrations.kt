package com.altalin.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.UUID

// Migration from schema v1 to v2: adds the public_key column to peers.
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `peers` ADD COLUMN `public_key` TEXT")
    }
}

// Migration from v2 to v3:
// - albums.sync_key: shared album identity, unique.
// - peers.last_seen_host/port: last-known endpoint for each peer.
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `albums` ADD COLUMN `sync_key` TEXT")
        // SQLite treats NULLs as distinct in a unique index, so existing albums, all NULL after
        // the previous statement, do not conflict. The index must come after the column exists.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_albums_sync_key` " +
            "ON `albums` (`sync_key`)"
        )
        db.execSQL("ALTER TABLE `peers` ADD COLUMN `last_seen_host` TEXT")
        db.execSQL("ALTER TABLE `peers` ADD COLUMN `last_seen_port` INTEGER")
    }
}

// Migration from v3 to v4:
// - media_items.local_availability / thumbnail_path.
// - media_transfers.asset_kind: existing rows default to ORIGINAL.
// - original_requests: device-local ledger of originals this device asks for.
val MIGRATION_3_4 = object : Migration(3, 4) {
    // SQLite rejects ADD COLUMN ... NOT NULL without a non-null default, so the defaults on
    // local_availability and asset_kind also serve as the backfill for existing rows.
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing rows become FULL_LOCAL with no thumbnail.
        db.execSQL(
            "ALTER TABLE `media_items` ADD COLUMN `local_availability` " +
                "TEXT NOT NULL DEFAULT 'FULL_LOCAL'"
        )
        db.execSQL("ALTER TABLE `media_items` ADD COLUMN `thumbnail_path` TEXT")

        db.execSQL(
            "ALTER TABLE `media_transfers` ADD COLUMN `asset_kind` " +
                "TEXT NOT NULL DEFAULT 'ORIGINAL'"
        )
        // One request row per media item; removed together with the item.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `original_requests` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`media_item_id` INTEGER NOT NULL, " +
                "`owner_peer_id` INTEGER, " +
                "`state` TEXT NOT NULL, " +
                "`attempt_count` INTEGER NOT NULL, " +
                "`last_attempt_at` INTEGER, " +
                "`error_message` TEXT, " +
                "`created_at` INTEGER NOT NULL, " +
                "`updated_at` INTEGER NOT NULL, " +
                "FOREIGN KEY(`media_item_id`) REFERENCES `media_items`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE)"
        )
        // The unique index allows at most one request row per media item, so a second insert for
        // the same item fails.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS " +
                "`index_original_requests_media_item_id` " +
                "ON `original_requests` (`media_item_id`)"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_original_requests_state` " +
                "ON `original_requests` (`state`)"
        )
    }
}

// Migration from v4 to v5: device-local origin flag on media_items.
// is_local_origin = 1 means the item originated on this device; existing
// rows are backfilled with 1.
val MIGRATION_4_5 = object : Migration(4, 5) {
    // The default fills every existing row with 1. Later rows get 1 unless they supply a value.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "ALTER TABLE `media_items` ADD COLUMN `is_local_origin` " +
                "INTEGER NOT NULL DEFAULT 1"
        )
    }
}

// Migration from v5 to v6: invites table, one row per issued invite with a
// unique token, its expiry, claim, consumption and revocation stamps.
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `invites` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`token` TEXT NOT NULL, " +
                "`label` TEXT, " +
                "`created_at` INTEGER NOT NULL, " +
                "`expires_at` INTEGER NOT NULL, " +
                "`claimed_at` INTEGER, " +
                "`consumed_at` INTEGER, " +
                "`consumed_by_fingerprint` TEXT, " +
                "`consumed_by_display_name` TEXT, " +
                "`revoked_at` INTEGER)"
        )
        // The table was just created empty, so building this index cannot fail. After that, a
        // duplicate token is rejected.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_invites_token` " +
                "ON `invites` (`token`)"
        )
    }
}

// Migration from v6 to v7: persistent ledger of removed peers.
// - removed_peers: primary key is the fingerprint; display_name is a
//   snapshot for display only.
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The fingerprint is the primary key, so there is one ledger row per fingerprint and a
        // second insert for it conflicts.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `removed_peers` (" +
                "`fingerprint` TEXT NOT NULL, " +
                "`display_name` TEXT, " +
                "`removed_at` INTEGER NOT NULL, " +
                "PRIMARY KEY(`fingerprint`))"
        )
    }
}

// Migration from v7 to v8: albums.left_at, a nullable timestamp recording
// that the local device left the album.
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `albums` ADD COLUMN `left_at` INTEGER")
    }
}

// Migration from v8 to v9: nullable peers.avatar_id.
val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `peers` ADD COLUMN `avatar_id` TEXT")
    }
}

// Migration from v9 to v10: compound index on media_items over
// (local_availability, display_name).
val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Column order matters: the index serves filters on local_availability, alone or with
        // display_name, but not on display_name alone.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS " +
                "`index_media_items_local_availability_display_name` " +
                "ON `media_items` (`local_availability`, `display_name`)"
        )
    }
}

// Migration from v10 to v11: per-item sync counters on media_items.
//  * `synced_count INTEGER NOT NULL DEFAULT 0`
//  * `sync_total INTEGER NOT NULL DEFAULT 0`
//
// Backfill: `sync_total` counts every transfer of the item,
// `synced_count` the transfers in `SENT` or `ACKED`.
val MIGRATION_10_11 = object : Migration(10, 11) {
    // COUNT(*) yields 0 for items with no transfers, so they stay at 0/0, and after the backfill
    // synced_count never exceeds sync_total. An item with one SENT, one ACKED and one transfer in
    // another state gets sync_total = 3, synced_count = 2.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "ALTER TABLE `media_items` ADD COLUMN `synced_count` " +
                "INTEGER NOT NULL DEFAULT 0"
        )
        db.execSQL(
            "ALTER TABLE `media_items` ADD COLUMN `sync_total` " +
                "INTEGER NOT NULL DEFAULT 0"
        )
        // Seed the new columns from the existing transfer rows.
        db.execSQL(
            """
            UPDATE media_items SET
                sync_total = (SELECT COUNT(*) FROM media_transfers WHERE media_transfers.media_item_id = media_items.id),
                synced_count = (
                    SELECT COUNT(*) FROM media_transfers
                    WHERE media_transfers.media_item_id = media_items.id
                      AND media_transfers.state IN ('SENT', 'ACKED')
                )
            """
        )
    }
}

// Migration from v11 to v12: Device Groups.
//
// A new `groups` table holds named scopes; `albums` gain a `group_id`
// link and peers are linked N:N through `peer_group_cross_ref`.
//
// Backfill (single seeded "Family Circle" group):
//  * every existing album is assigned to the seed group.
//  * every existing peer is cross-referenced to the seed group.
val MIGRATION_11_12 = object : Migration(11, 12) {
    // The seed row is inserted before both backfills because they pick the group with SELECT id
    // FROM groups LIMIT 1, which relies on the seed being the only row in the new table. With
    // foreign keys enabled, SQLite accepts ADD COLUMN with REFERENCES only when the default is
    // NULL, so albums.group_id starts NULL and is then filled by the UPDATE.
    override fun migrate(db: SupportSQLiteDatabase) {
        // 1. groups table.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `groups` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`name` TEXT NOT NULL, " +
                "`created_at` INTEGER NOT NULL)"
        )
        // Seed a single group so peers/albums have somewhere to land.
        db.execSQL(
            "INSERT INTO `groups` (`name`, `created_at`) VALUES " +
                "('Family Circle', ${System.currentTimeMillis()})"
        )

        // 2. albums.group_id, nullable; set to NULL when the group is deleted.
        db.execSQL(
            "ALTER TABLE `albums` ADD COLUMN `group_id` INTEGER " +
                "REFERENCES `groups`(`id`) ON UPDATE NO ACTION " +
                "ON DELETE SET NULL"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_albums_group_id` " +
                "ON `albums` (`group_id`)"
        )
        // Backfill every album into the seed group.
        db.execSQL(
            "UPDATE albums SET group_id = " +
                "(SELECT id FROM `groups` LIMIT 1)"
        )

        // 3. peer_group_cross_ref N:N join table.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `peer_group_cross_ref` (" +
                "`peer_id` INTEGER NOT NULL, " +
                "`group_id` INTEGER NOT NULL, " +
                "PRIMARY KEY(`peer_id`, `group_id`), " +
                "FOREIGN KEY(`peer_id`) REFERENCES `peers`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE, " +
                "FOREIGN KEY(`group_id`) REFERENCES `groups`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE)"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_peer_group_cross_ref_peer_id` " +
                "ON `peer_group_cross_ref` (`peer_id`)"
        )
        // This index lets lookups by group and the cascade on group delete avoid scanning the join
        // table.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_peer_group_cross_ref_group_id` " +
                "ON `peer_group_cross_ref` (`group_id`)"
        )
        // Backfill every peer into the seed group.
        db.execSQL(
            "INSERT INTO `peer_group_cross_ref` (`peer_id`, `group_id`) " +
                "SELECT id, (SELECT id FROM `groups` LIMIT 1) FROM peers"
        )
    }
}

// Migration from v12 to v13: a stable sync_key for each local group,
// filled with a random UUID for every existing row.
val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // ADD COLUMN with NOT NULL needs a default. The '' placeholder is overwritten below,
        // because a DEFAULT cannot give each row its own random value.
        db.execSQL(
            "ALTER TABLE `groups` ADD COLUMN `sync_key` TEXT NOT NULL DEFAULT ''"
        )
        // Each group gets its own UPDATE with a fresh UUID, so existing groups end up with
        // distinct keys and none keeps ''. With no groups, the loop does nothing. The key is bound
        // as a parameter rather than spliced into the SQL.
        db.query("SELECT `id` FROM `groups`").use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val key = UUID.randomUUID().toString()
                db.execSQL(
                    "UPDATE `groups` SET `sync_key` = ? WHERE `id` = ?",
                    arrayOf<Any>(key, id)
                )
            }
        }
    }
}

// Migration from v13 to v14: an invite can optionally reference a local group.
val MIGRATION_13_14 = object : Migration(13, 14) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // As with albums.group_id, a REFERENCES column added by ALTER must default to NULL, so
        // existing invites stay unlinked.
        db.execSQL(
            "ALTER TABLE `invites` ADD COLUMN `group_id` INTEGER " +
                "REFERENCES `groups`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_invites_group_id` " +
                "ON `invites` (`group_id`)"
        )
    }
}

// Migration from v14 to v15: group-scoped member-removal records, keyed by
// group sync key and fingerprint.
val MIGRATION_14_15 = object : Migration(14, 15) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The composite key allows one record per fingerprint per group, so the same fingerprint
        // can appear under several groups.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `group_member_removals` (" +
                "`group_sync_key` TEXT NOT NULL, " +
                "`fingerprint` TEXT NOT NULL, " +
                "`removed_at` INTEGER NOT NULL, " +
                "PRIMARY KEY(`group_sync_key`, `fingerprint`))"
        )
    }
}
