package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.Invite

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface InviteDao {

    @Query("SELECT * FROM invites ORDER BY created_at DESC")
    fun observeAllInvites(): Flow<List<Invite>>

    /**
     * IGNORE returns -1 when the row conflicts, and the existing invite is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(invite: Invite): Long

    @Query(
        "UPDATE invites SET consumed_at = :now, " +
            "consumed_by_fingerprint = :fingerprint, consumed_by_display_name = :displayName " +
            "WHERE id = :id AND consumed_at IS NULL AND revoked_at IS NULL " +
            "AND expires_at > :now",
    )
    /**
     * Single use is enforced in SQL: only one caller can get 1 back for an id. Expiry is strict,
     * so an invite whose expiresAt equals now is already refused. Returns 0 for an unknown,
     * consumed, revoked or expired id.
     */
    suspend fun consume(id: Long, now: Instant, fingerprint: String?, displayName: String?): Int

    @Query(
        "UPDATE invites SET revoked_at = :now " +
            "WHERE id = :id AND consumed_at IS NULL AND revoked_at IS NULL",
    )
    /**
     * Expiry is not checked, so an expired invite that is still open can be revoked. Returns 0 if
     * the invite is already consumed or revoked.
     */
    suspend fun revoke(id: Long, now: Instant): Int

    /**
     * Strict `<` keeps a row expiring exactly at cutoff. Rows are deleted whatever their consumed
     * or revoked state.
     */
    @Query("DELETE FROM invites WHERE expires_at < :cutoff")
    suspend fun deleteExpiredBefore(cutoff: Instant): Int

    /** Unconsumed + unrevoked invites, newest first. */
    @Query("SELECT * FROM invites WHERE consumed_at IS NULL AND revoked_at IS NULL ORDER BY created_at DESC")
    fun observeOpen(): Flow<List<Invite>>

    /**
     * Oldest-first invites still eligible for sending. Excludes consumed, revoked and expired
     * rows. Rows claimed by another sender are excluded only
     * while `claimed_at > claimCutoff`; older claims count as stale and are eligible again.
     */
    @Query(
        "SELECT * FROM invites WHERE consumed_at IS NULL AND revoked_at IS NULL " +
            "AND expires_at > :now " +
            "AND (claimed_at IS NULL OR claimed_at <= :claimCutoff) " +
            "ORDER BY created_at ASC",
    )
    /**
     * claimCutoff is an instant, not a duration. A claim stamped exactly at claimCutoff already
     * counts as stale.
     */
    suspend fun getClaimable(now: Instant, claimCutoff: Instant): List<Invite>

    /**
     * Atomically claim an invite for one send. Sets [Invite.claimedAt] only when still
     * claimable (including stale claims at or before [claimCutoff]). Returns the number of
     * rows updated — `0` means it was already claimed or became un-claimable.
     */
    @Query(
        "UPDATE invites SET claimed_at = :now " +
            "WHERE id = :id AND consumed_at IS NULL AND revoked_at IS NULL " +
            "AND expires_at > :now " +
            "AND (claimed_at IS NULL OR claimed_at <= :claimCutoff)",
    )
    /**
     * Uses the same predicate as getClaimable, so a row just listed can still lose the race here.
     * Check for 1 before sending.
     */
    suspend fun claim(id: Long, now: Instant, claimCutoff: Instant): Int

    /**
     * Release an in-flight claim.
     */
    @Query("UPDATE invites SET claimed_at = NULL WHERE id = :id")
    suspend fun releaseClaim(id: Long): Int

    /** Count of still-open invites. */
    @Query("SELECT COUNT(*) FROM invites WHERE consumed_at IS NULL AND revoked_at IS NULL AND expires_at > :now")
    suspend fun countActive(now: Instant): Int
}
