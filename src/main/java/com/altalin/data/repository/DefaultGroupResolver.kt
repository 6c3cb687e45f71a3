package com.altalin.data.repository

import androidx.room.withTransaction
import com.altalin.data.local.AltaLinDatabase
import com.altalin.data.local.dao.GroupDao
import com.altalin.data.local.entity.Group
import java.time.Clock
import java.time.Instant
import java.util.UUID
import javax.inject.Inject

/** Finds or creates local [Group]s. */
class DefaultGroupResolver @Inject constructor(
    private val database: AltaLinDatabase,
    private val groupDao: GroupDao,
    private val clock: Clock,
) {
    /** The default local [Group], created on first use. */
    suspend fun resolve(): Long = database.withTransaction {
        // The lookup and the insert run in one transaction, so the check and the creation are not
        // split by another write.
        groupDao.getDefaultGroupId() ?: groupDao.upsert(
            Group(
                name = DEFAULT_GROUP_NAME,
                syncKey = UUID.randomUUID().toString(),
                createdAt = Instant.now(clock),
            ),
        )
    }

    /** The local [Group] with this [syncKey], creating one named [name] on first contact. */
    suspend fun resolveBySyncKey(syncKey: String, name: String): Long = database.withTransaction {
        // The name is used only when creating; an existing group with this key keeps its stored
        // name.
        groupDao.getBySyncKey(syncKey)?.id
            ?: groupDao.upsert(
                Group(
                    name = name,
                    syncKey = syncKey,
                    createdAt = Instant.now(clock),
                ),
            )
    }

    private companion object {
        const val DEFAULT_GROUP_NAME = "Family Circle"
    }
}
