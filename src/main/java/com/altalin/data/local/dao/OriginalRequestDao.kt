/*
 * Tracks requests for originals per media item as rows moving through states. A request is
 * inserted once and picked up oldest-first by state. REQUESTING rows with no recent activity are
 * found as stale, rows are updated in place, and FAILED ones can be put back to QUEUED.
 */
package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.entity.OriginalRequestState

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface OriginalRequestDao {

    /**
     * IGNORE leaves an existing conflicting request untouched and returns -1, so the caller can
     * tell a new row from an existing one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOrIgnore(request: OriginalRequest): Long

    @Query("SELECT * FROM original_requests WHERE media_item_id = :mediaItemId LIMIT 1")
    suspend fun getByMediaItemId(mediaItemId: Long): OriginalRequest?

    @Query("SELECT * FROM original_requests WHERE state = :state ORDER BY created_at ASC LIMIT :limit")
    suspend fun getQueued(state: OriginalRequestState, limit: Int): List<OriginalRequest>

    /** REQUESTING rows with no activity since [cutoff]. */
    @Query("SELECT * FROM original_requests WHERE state = 'REQUESTING' AND updated_at < :cutoff LIMIT :limit")
    suspend fun getStaleRequesting(cutoff: Instant, limit: Int): List<OriginalRequest>

    /**
     * Only FAILED rows move back to QUEUED; the error is cleared and attemptCount is kept. Returns
     * the number of rows changed, which is 0 when none was FAILED.
     */
    @Query(
        "UPDATE original_requests SET state = 'QUEUED', error_message = NULL, updated_at = :now " +
            "WHERE media_item_id = :mediaItemId AND state = 'FAILED'",
    )
    suspend fun requeue(mediaItemId: Long, now: Instant): Int

    @Query(
        """
        UPDATE original_requests SET state = :state, attempt_count = :attemptCount,
            last_attempt_at = :lastAttemptAt, error_message = :lastError, updated_at = :updatedAt
        WHERE id = :id
        """,
    )
    /**
     * Overwrites every listed column. The caller passes the new attemptCount, since SQL does not
     * increment it, and a null lastError clears errorMessage.
     */
    suspend fun updateState(
        id: Long,
        state: OriginalRequestState,
        attemptCount: Int,
        lastAttemptAt: Instant?,
        lastError: String?,
        updatedAt: Instant,
    )

    /**
     * Unordered; the Flow emits again whenever the table changes.
     */
    @Query("SELECT * FROM original_requests")
    fun observeAll(): Flow<List<OriginalRequest>>
}
