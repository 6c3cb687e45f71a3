package com.altalin.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.altalin.data.local.entity.MediaTransfer
import com.altalin.data.local.entity.TransferState
import com.altalin.data.local.relation.MediaItemAlbumCounts
import com.altalin.data.local.relation.MediaTransferCounts
import com.altalin.data.local.relation.PeerFailureMessage
import com.altalin.data.local.relation.PendingSyncTransfer
import com.altalin.data.local.relation.TransferDetail
import com.altalin.data.local.relation.TransferStateCount

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface MediaTransferDao {

    /**
     * REPLACE deletes and reinserts a conflicting row, which resets any column not carried in
     * [transfer].
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(transfer: MediaTransfer): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(transfers: List<MediaTransfer>)

    /** Skip duplicates — re-adding an already-queued media+peer pair must be a no-op. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOrIgnoreAll(transfers: List<MediaTransfer>): List<Long>

    @Query("""
        UPDATE media_transfers SET
            state = :state,
            error = :error,
            updatedAt = :now
        WHERE id = :id
    """)
    /**
     * Unconditional: a null error clears the previous message. attemptCount and lastAttemptAt are
     * left alone.
     */
    suspend fun markState(id: Long, state: TransferState, now: Instant, error: String?)

    @Query("""
        UPDATE media_transfers SET
            bytesTransferred = :bytesTransferred,
            totalBytes = :totalBytes,
            updatedAt = :now
        WHERE id = :id
    """)
    /**
     * A null totalBytes is stored as null, which clears any earlier total.
     */
    suspend fun updateProgress(id: Long, bytesTransferred: Long, totalBytes: Long?, now: Instant)

    @Query("SELECT * FROM media_transfers WHERE mediaItemId = :mediaItemId")
    fun observeForMediaItem(mediaItemId: Long): Flow<List<MediaTransfer>>

    @Query("""
        SELECT
            SUM(CASE WHEN state = 'COMPLETED' THEN 1 ELSE 0 END) AS completedCount,
            COUNT(*) AS totalCount,
            SUM(CASE WHEN state IN ('QUEUED', 'IN_PROGRESS') THEN 1 ELSE 0 END) AS queuedOrInProgressCount,
            SUM(CASE WHEN
                state = 'FAILED'
                OR (
                    state = 'PENDING'
                    AND (
                        attemptCount >= :maxAttempts
                        OR createdAt <= :dormantBefore
                    )
                )
                THEN 1 ELSE 0 END) AS failedCount
        FROM media_transfers
        WHERE mediaItemId = :mediaItemId
    """)
    /**
     * State literals must match TransferState names. failedCount also includes PENDING rows that
     * are exhausted or dormant. Example: COMPLETED, FAILED, PENDING at maxAttempts, and a fresh
     * PENDING give completed 1, total 4, queued 0, failed 2. With no rows, COUNT is 0 and each SUM
     * is NULL.
     */
    suspend fun countsForMedia(
        mediaItemId: Long,
        dormantBefore: Instant,
        maxAttempts: Int,
    ): MediaTransferCounts

    @Query("""
        SELECT mediaItemId,
            SUM(CASE WHEN state = 'COMPLETED' THEN 1 ELSE 0 END) AS completedCount,
            COUNT(*) AS totalCount,
            SUM(CASE WHEN state IN ('QUEUED', 'IN_PROGRESS') THEN 1 ELSE 0 END) AS queuedOrInProgressCount,
            SUM(CASE WHEN
                state = 'FAILED'
                OR (
                    state = 'PENDING'
                    AND (
                        attemptCount >= :maxAttempts
                        OR createdAt <= :dormantBefore
                    )
                )
                THEN 1 ELSE 0 END) AS failedCount
        FROM media_transfers
        WHERE mediaItemId IN (
            SELECT mediaItemId FROM album_media_cross_ref WHERE albumId = :albumId
        )
        GROUP BY mediaItemId
    """)
    /**
     * Same buckets grouped per media item. An album item with no transfers yields no row at all.
     */
    fun observeCountsForAlbum(
        albumId: Long,
        dormantBefore: Instant,
        maxAttempts: Int,
    ): Flow<List<MediaItemAlbumCounts>>

    @Query("""
        SELECT mt.peerId, mt.state, mt.error, mt.updatedAt,
               mt.attemptCount, mt.maxAttempts,
               COALESCE(mi.displayName, mi.contentHash, 'Media') AS displayName
        FROM media_transfers mt
        LEFT JOIN media_items mi ON mt.mediaItemId = mi.id
        WHERE mt.mediaItemId = :mediaItemId
        ORDER BY mt.updatedAt DESC
    """)
    /**
     * LEFT JOIN keeps transfers whose media row is gone. The name falls back to contentHash, then
     * to 'Media'.
     */
    suspend fun getDetailsForMedia(mediaItemId: Long): List<TransferDetail>

    @Query("""
        SELECT mt.peerId, mt.state, mt.error, mt.updatedAt,
               mt.attemptCount, mt.maxAttempts,
               COALESCE(mi.displayName, mi.contentHash, 'Media') AS displayName
        FROM media_transfers mt
        LEFT JOIN media_items mi ON mt.mediaItemId = mi.id
        WHERE mt.mediaItemId = :mediaItemId
          AND (mt.albumId = :albumId OR (mt.albumId IS NULL AND NOT EXISTS (
                SELECT 1 FROM media_transfers mt2
                WHERE mt2.mediaItemId = mt.mediaItemId
                  AND mt2.peerId = mt.peerId
                  AND mt2.albumId = :albumId
            )))
        ORDER BY mt.updatedAt DESC
    """)
    /**
     * Shows rows for this album plus albumless rows only for peers with no row in this album, so a
     * peer appears once per item. Example: peer 7 with an album-3 row and an albumless row shows
     * only the album-3 row for album 3.
     */
    suspend fun getDetailsForMediaInAlbum(mediaItemId: Long, albumId: Long): List<TransferDetail>

    @Query("""
        SELECT mt.peerId, mt.state, mt.error, mt.updatedAt,
               mt.attemptCount, mt.maxAttempts,
               COALESCE(mi.displayName, mi.contentHash, 'Media') AS displayName
        FROM media_transfers mt
        LEFT JOIN media_items mi ON mt.mediaItemId = mi.id
        ORDER BY mt.updatedAt DESC
    """)
    /**
     * Covers rows in every state, newest updatedAt first, so one peer can appear many times.
     */
    fun observeLatestFailureMessages(): Flow<List<PeerFailureMessage>>

    @Query("""
        SELECT mt.peerId, mt.state, COUNT(*) AS cnt
        FROM media_transfers mt
        GROUP BY mt.peerId, mt.state
    """)
    /**
     * Returns one row per (peerId, state) pair.
     */
    fun observeStateCountsByPeer(): Flow<List<TransferStateCount>>

    /**
     * Counts only the FAILED state. Exhausted or dormant PENDING rows are not included.
     */
    @Query("SELECT COUNT(*) FROM media_transfers WHERE mediaItemId = :mediaItemId AND state = 'FAILED'")
    suspend fun countFailedForMedia(mediaItemId: Long): Int

    @Query("SELECT EXISTS(SELECT 1 FROM media_transfers WHERE mediaItemId = :mediaItemId AND peerId = :peerId AND albumId IS NULL)")
    suspend fun hasAlbumlessTransfer(mediaItemId: Long, peerId: Long): Boolean

    /** Fingerprints of peers with failed transfers that have used up [maxAttempts]. */
    @Query(
        """
        SELECT DISTINCT p.fingerprintHex
        FROM media_transfers mt
        INNER JOIN peers p ON mt.peerId = p.id
        WHERE mt.state = 'FAILED'
          AND mt.lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
          AND mt.attemptCount >= :maxAttempts
        """
    )
    /**
     * Only the two retryable error codes count. DISTINCT returns each peer once.
     */
    suspend fun getExhaustedPeerFingerprints(maxAttempts: Int): List<String>

    @Query("""
        UPDATE media_transfers SET
            state = 'PENDING',
            attemptCount = 0,
            lastAttemptAt = NULL,
            lastErrorCode = NULL,
            error = NULL,
            updatedAt = :now
        WHERE mediaItemId = :mediaItemId
          AND state = 'FAILED'
          AND lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
    """)
    /**
     * Only FAILED rows with a retryable code are reset. Clearing lastAttemptAt skips backoff, so
     * getPendingForSync can pick them on its next call.
     */
    suspend fun retryFailedForMedia(mediaItemId: Long, now: Instant)

    @Query("""
        UPDATE media_transfers SET
            state = 'PENDING',
            attemptCount = 0,
            lastAttemptAt = NULL,
            lastErrorCode = NULL,
            error = NULL,
            updatedAt = :now
        WHERE mediaItemId = :mediaItemId
          AND state = 'FAILED'
          AND lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
          AND (albumId = :albumId OR (albumId IS NULL AND NOT EXISTS (
                SELECT 1 FROM media_transfers mt2
                WHERE mt2.mediaItemId = media_transfers.mediaItemId
                  AND mt2.peerId = media_transfers.peerId
                  AND mt2.albumId = :albumId
            )))
    """)
    /**
     * Uses the same album scoping as getDetailsForMediaInAlbum, so albumless rows are retried only
     * for peers with no row in this album.
     */
    suspend fun retryFailedForMediaInAlbum(mediaItemId: Long, albumId: Long, now: Instant)

    @Query("""
        UPDATE media_transfers SET
            state = 'PENDING',
            attemptCount = 0,
            maxAttempts = :maxAttempts,
            lastErrorCode = NULL,
            error = NULL,
            updatedAt = :now
        WHERE peerId = :peerId
          AND state = 'FAILED'
          AND lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
          AND attemptCount >= :maxAttempts
    """)
    /**
     * Keeps lastAttemptAt, so backoff restarts at the base delay. Example: base 5000 gives
     * eligibility 5000 ms after the last attempt. Also writes maxAttempts into each row. Returns
     * rows resumed.
     */
    suspend fun resumeExhaustedTransfersForPeer(peerId: Long, maxAttempts: Int, now: Instant): Int

    /**
     * Select up to [limit] pending transfers eligible for sync dispatch,
     * joined with peer fingerprint.
     */
    @Query("""
        SELECT mt.id, mt.mediaItemId, mt.peerId, mt.attemptCount, mt.albumId, mt.state,
               mt.createdAt, mt.updatedAt, mt.bytesTransferred, mt.totalBytes,
               mt.originalsOnly, mt.needOriginal,
               p.fingerprintHex, p.host, p.port,
               mt.lastAttemptAt
        FROM media_transfers mt
        INNER JOIN peers p ON mt.peerId = p.id
        WHERE mt.state <> 'COMPLETED'
          AND mt.attemptCount < :maxAttempts
          AND (
            mt.state <> 'FAILED'
            OR mt.lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
          )
          AND (mt.lastAttemptAt IS NULL OR mt.lastAttemptAt + MIN(
                :baseBackoffMillis * (1 << mt.attemptCount), :maxBackoffMillis
              ) <= :nowMillis)
          AND (
            mt.state <> 'IN_PROGRESS'
            OR mt.lastAttemptAt IS NULL
            OR mt.lastAttemptAt <= :inProgressStaleMillis
          )
          AND (
            mt.state <> 'FAILED' AND mt.lastAttemptAt IS NULL
            OR mt.lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
            OR mt.attemptCount = 0
            OR mt.lastErrorCode IS NOT :unreachableErrorMessage
          )
        ORDER BY
            CASE WHEN mt.attemptCount = 0
                 OR mt.lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
                 THEN 0 ELSE 1 END ASC,
            CASE WHEN mt.state = 'PENDING'
                 AND (mt.lastAttemptAt IS NULL OR mt.lastAttemptAt <= mt.updatedAt)
                 THEN 0 ELSE 1 END ASC,
            mt.updatedAt ASC,
            mt.id ASC
        LIMIT :limit
    """)
    /**
     * Time params are epoch millis, matching how Instants are stored. Backoff is lastAttemptAt +
     * min(base * 2^attemptCount, max). Example: base 5000, max 300000: attempt 3 waits 40000 ms,
     * attempt 7 is capped at 300000. inProgressStaleMillis is a cutoff instant: IN_PROGRESS rows
     * come back only when last attempted at or before it. In the last filter AND binds tighter
     * than OR, and `IS NOT` is null-safe, so rows with a null lastErrorCode pass. A row whose code
     * equals [unreachableErrorMessage] is held back once attempted, unless that code is retryable.
     * Ordering puts first attempts and retryable errors first, then PENDING rows not attempted
     * since their last update. Oldest updatedAt comes next, with id as the final tiebreaker.
     */
    suspend fun getPendingForSync(
        limit: Int,
        nowMillis: Long,
        maxAttempts: Int,
        baseBackoffMillis: Long,
        maxBackoffMillis: Long,
        inProgressStaleMillis: Long,
        unreachableErrorMessage: String,
    ): List<PendingSyncTransfer>

    /** Record a dispatch attempt so retry cooldown survives process death. */
    @Query("""
        UPDATE media_transfers SET
            state = 'IN_PROGRESS',
            attemptCount = attemptCount + 1,
            lastAttemptAt = :now
        WHERE id IN (:ids)
    """)
    /**
     * Call this right after getPendingForSync so the next query sees the higher count and new
     * lastAttemptAt, which doubles the next backoff. Every listed id is changed whatever its
     * current state.
     */
    suspend fun markInProgress(ids: List<Long>, now: Instant)

    /**
     * Earliest wall-clock instant (epoch millis) when an eligible FAILED transfer becomes
     * schedulable again. Null when there is no such transfer.
     */
    @Query("""
        SELECT MIN(lastAttemptAt + MIN(
            :baseBackoffMillis * (1 << attemptCount), :maxBackoffMillis
        ))
        FROM media_transfers
        WHERE state = 'FAILED'
          AND attemptCount < :maxAttempts
          AND lastErrorCode IN ('unreachable', 'secure_channel_setup_failed')
          AND lastAttemptAt IS NOT NULL
    """)
    /**
     * Uses the same backoff formula as getPendingForSync, so a wake-up at this time finds the row
     * eligible. Example: lastAttemptAt 1000000, attemptCount 2, base 5000 gives 1020000. MIN over
     * no rows is NULL, hence null.
     */
    suspend fun getEarliestFailedRetryAtMillis(
        maxAttempts: Int,
        baseBackoffMillis: Long,
        maxBackoffMillis: Long,
    ): Long?

    /** Reset the given stale rows back to PENDING. */
    @Query("""
        UPDATE media_transfers SET
            state = 'PENDING'
        WHERE id IN (:ids)
    """)
    /**
     * Only state changes. attemptCount and lastAttemptAt stay, so backoff still applies to
     * reverted rows.
     */
    suspend fun revertStaleInProgress(ids: List<Long>)

    /** Delete a single transfer row. */
    @Query("DELETE FROM media_transfers WHERE id = :id")
    suspend fun deleteById(id: Long)

    /** Batch-delete transfer rows of an album for the given media items. */
    @Query("DELETE FROM media_transfers WHERE albumId = :albumId AND mediaItemId IN (:mediaItemIds)")
    suspend fun deleteForAlbumAndMedia(albumId: Long, mediaItemIds: List<Long>)
}
