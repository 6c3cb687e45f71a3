package com.altalin.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key blocks duplicate links and serves peerId lookups, so groupId needs its own
 * index.
 */
@Entity(
    tableName = "peer_group_cross_refs",
    primaryKeys = ["peerId", "groupId"],
    foreignKeys = [
        ForeignKey(Peer::class, ["id"], ["peerId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(PairingGroup::class, ["id"], ["groupId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("groupId")],
)
data class PeerGroupCrossRef(
    val peerId: Long,
    val groupId: Long,
)
