/*
 * Room join table that links peers to groups many-to-many, with at most one row for each peer and
 * group pair.
 */
package com.altalin.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Deleting a peer or a group removes its link rows here through the cascading foreign keys.
 */
@Entity(
    tableName = "peer_group_cross_ref",
    primaryKeys = ["peer_id", "group_id"],
    foreignKeys = [
        ForeignKey(Peer::class, ["id"], ["peer_id"], onDelete = ForeignKey.CASCADE),
        ForeignKey(Group::class, ["id"], ["group_id"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("peer_id"), Index("group_id")],
)
data class PeerGroupCrossRef(
    @ColumnInfo(name = "peer_id") val peerId: Long,
    @ColumnInfo(name = "group_id") val groupId: Long,
)
