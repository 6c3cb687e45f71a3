package com.altalin.domain.repository

import java.time.Duration
import kotlinx.coroutines.flow.Flow

/**
 * Mints + lists active invites.
 */
interface InviteRepository {
    /**
     * Mints a fresh invite valid for [ttl]. [label] is an optional friendly
     * tag; [groupId] optionally scopes the invite to a group.
     */
    suspend fun createInvite(ttl: Duration, label: String? = null, groupId: Long? = null): NewInvite

    /** All active invites. */
    fun observeActive(): Flow<List<ActiveInvite>>

    /** Revokes a single invite by id. */
    suspend fun revoke(id: Long)

    /** Count of active invites. */
    suspend fun activeCount(): Int

    /** Removes expired invites. */
    suspend fun purgeExpired()
}
