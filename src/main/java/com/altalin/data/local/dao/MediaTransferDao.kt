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
            error_message = :error,
            updated_at = :now
        WHERE id = :id
    """)
    /**
     * Unconditional: a null error clears the previous message. attemptCount and lastAttemptAt are
     * left alone.
     */
    suspend fun markState(id: Long, state: TransferState, now: Instant, error: String?)

    @Query("""
        UPDATE media_transfers SET
            bytes_transferred = :bytesSent,
            total_bytes = :totalBytes,
            updated_at = :updatedAt
        WHERE id = :id
    """)
    /**
     * A null totalBytes is stored as null, which clears any earlier total.
     */
    suspend fun updateProgress(id: Long, bytesSent: Long, totalBytes: Long?, updatedAt: Instant)

    @Query("SELECT * FROM media_transfers WHERE media_item_id = :mediaItemId")
    fun observeForMediaItem(mediaItemId: Long): Flow<List<MediaTransfer>>

    @Query("""
        SELECT
            SUM(CASE WHEN state = 'ACKED' THEN 1 ELSE 0 END) AS done,
            COUNT(*) AS total,
            SUM(CASE WHEN state IN ('SENT', 'IN_PROGRESS') THEN 1 ELSE 0 END) AS inProgress,
            SUM(CASE WHEN state = 'PENDING' THEN 1 ELSE 0 END) AS pending,
            SUM(CASE WHEN
                    state = 'PENDING'
                    AND (
                        attempt_count >= :maxAttempts
                        OR created_at <= :dormantBefore
                    )
                THEN 1 ELSE 0 END) AS stuck
        FROM media_transfers
        WHERE media_item_id = :mediaItemId
    """)
    /**
     * State literals must match TransferState names. stuck counts the PENDING rows that are
     * exhausted or dormant; FAILED rows count only in total. Example: ACKED, FAILED, PENDING at
     * maxAttempts, and a fresh PENDING give done 1, total 4, inProgress 0, pending 2, stuck 1. With
     * no rows, COUNT is 0 and each SUM is NULL.
     */
    suspend fun countsForMedia(
        mediaItemId: Long,
        dormantBefore: Instant,
        maxAttempts: Int,
    ): MediaTransferCounts

    @Query("""
        SELECT media_item_id AS mediaItemId,
            SUM(CASE WHEN state = 'ACKED' THEN 1 ELSE 0 END) AS done,
            COUNT(*) AS total,
            SUM(CASE WHEN state IN ('SENT', 'IN_PROGRESS') THEN 1 ELSE 0 END) AS inProgress,
            SUM(CASE WHEN state = 'PENDING' THEN 1 ELSE 0 END) AS pending,
            SUM(CASE WHEN
                    state = 'PENDING'
                    AND (
                        attempt_count >= :maxAttempts
                        OR created_at <= :dormantBefore
                    )
                THEN 1 ELSE 0 END) AS stuck
        FROM media_transfers
        WHERE media_item_id IN (
            SELECT media_item_id FROM album_media_cross_ref WHERE album_id = :albumId
        )
        GROUP BY media_item_id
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
        SELECT mt.peer_id AS peerId, mt.state, mt.error_message AS errorMessage,
               mt.attempt_count AS attemptCount, mt.last_attempt_at AS lastAttemptAt,
               COALESCE(p.display_name, 'Peer') AS peerDisplayName
        FROM media_transfers mt
        LEFT JOIN peers p ON mt.peer_id = p.id
        WHERE mt.media_item_id = :mediaItemId
        ORDER BY mt.updated_at DESC
    """)
    /**
     * LEFT JOIN keeps transfers whose peer row is gone; the name then falls back to 'Peer'.
     */
    suspend fun getDetailsForMedia(mediaItemId: Long): List<TransferDetail>

    @Query("""
        SELECT mt.peer_id AS peerId, mt.state, mt.error_message AS errorMessage,
               mt.attempt_count AS attemptCount, mt.last_attempt_at AS lastAttemptAt,
               COALESCE(p.display_name, 'Peer') AS peerDisplayName
        FROM media_transfers mt
        LEFT JOIN peers p ON mt.peer_id = p.id
        WHERE mt.media_item_id = :mediaItemId
          AND (mt.album_id = :albumId OR (mt.album_id IS NULL AND NOT EXISTS (
                SELECT 1 FROM media_transfers mt2
                WHERE mt2.media_item_id = mt.media_item_id
                  AND mt2.peer_id = mt.peer_id
                  AND mt2.album_id = :albumId
            )))
        ORDER BY mt.updated_at DESC
    """)
    /**
     * Shows rows for this album plus albumless rows only for peers with no row in this album, so a
     * peer appears once per item. Example: peer 7 with an album-3 row and an albumless row shows
     * only the album-3 row for album 3.
     */
    suspend fun getDetailsForMediaInAlbum(mediaItemId: Long, albumId: Long): List<TransferDetail>

    @Query("""
        SELECT mt.peer_id AS peerId, mt.error_message AS errorMessage
        FROM media_transfers mt
        WHERE mt.error_message IS NOT NULL
        ORDER BY mt.updated_at DESC
    """)
    /**
     * Covers rows in every state that carry an error message, newest updatedAt first, so one peer
     * can appear many times.
     */
    fun observeLatestFailureMessages(): Flow<List<PeerFailureMessage>>

    @Query("""
        SELECT mt.peer_id AS peerId, mt.state, COUNT(*) AS count, MAX(mt.attempt_count) AS maxAttemptCount
        FROM media_transfers mt
        GROUP BY mt.peer_id, mt.state
    """)
    /**
     * Returns one row per (peerId, state) pair.
     */
    fun observeStateCountsByPeer(): Flow<List<TransferStateCount>>

    /**
     * Counts only the FAILED state. Exhausted or dormant PENDING rows are not included.
     */
    @Query("SELECT COUNT(*) FROM media_transfers WHERE media_item_id = :mediaItemId AND state = 'FAILED'")
    suspend fun countFailedForMedia(mediaItemId: Long): Int

    @Query("SELECT EXISTS(SELECT 1 FROM media_transfers WHERE media_item_id = :mediaItemId AND peer_id = :peerId AND album_id IS NULL)")
    suspend fun hasAlbumlessTransfer(mediaItemId: Long, peerId: Long): Boolean

    /** Fingerprints of peers with failed transfers that have used up [maxAttempts]. */
    @Query(
        """
        SELECT DISTINCT p.public_key_fingerprint
        FROM media_transfers mt
        INNER JOIN peers p ON mt.peer_id = p.id
        WHERE mt.state = 'FAILED'
          AND mt.error_message IN ('unreachable', 'secure_channel_setup_failed')
          AND mt.attempt_count >= :maxAttempts
        """
    )
    /**
     * Only the two retryable error codes count. DISTINCT returns each peer once.
     */
    suspend fun getExhaustedPeerFingerprints(maxAttempts: Int): List<String>

    @Query("""
        UPDATE media_transfers SET
            state = 'PENDING',
            attempt_count = 0,
            last_attempt_at = NULL,
            error_message = NULL,
            updated_at = :now
        WHERE media_item_id = :mediaItemId
          AND state = 'FAILED'
          AND error_message IN ('unreachable', 'secure_channel_setup_failed')
    """)
    /**
     * Only FAILED rows with a retryable code are reset. Clearing lastAttemptAt skips backoff, so
     * getPendingForSync can pick them on its next call.
     */
    suspend fun retryFailedForMedia(mediaItemId: Long, now: Instant)

    @Query("""
        UPDATE media_transfers SET
            state = 'PENDING',
            attempt_count = 0,
            last_attempt_at = NULL,
            error_message = NULL,
            updated_at = :now
        WHERE media_item_id = :mediaItemId
          AND state = 'FAILED'
          AND error_message IN ('unreachable', 'secure_channel_setup_failed')
          AND (album_id = :albumId OR (album_id IS NULL AND NOT EXISTS (
                SELECT 1 FROM media_transfers mt2
                WHERE mt2.media_item_id = media_transfers.media_item_id
                  AND mt2.peer_id = media_transfers.peer_id
                  AND mt2.album_id = :albumId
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
            attempt_count = 0,
            error_message = NULL,
            updated_at = :now
        WHERE peer_id = :peerDeviceId
          AND state = 'FAILED'
          AND error_message IN ('unreachable', 'secure_channel_setup_failed')
          AND attempt_count >= :maxRetries
    """)
    /**
     * Keeps lastAttemptAt, so backoff restarts at the base delay. Example: base 5000 gives
     * eligibility 5000 ms after the last attempt. Returns rows resumed.
     */
    suspend fun resumeExhaustedTransfersForPeer(peerDeviceId: Long, maxRetries: Int, now: Instant): Int

    /**
     * Select up to [limit] pending transfers eligible for sync dispatch,
     * joined with media item, peer fingerprint/key, album and group.
     */
    @Query("""
        SELECT mt.id AS transferId, mt.media_item_id AS mediaItemId, mt.peer_id AS peerId,
               mt.album_id AS albumId, mi.content_uri AS contentUri, mi.display_name AS displayName,
               mi.mime_type AS mimeType, mi.size_bytes AS sizeBytes, mi.content_hash AS contentHash,
               p.public_key_fingerprint AS peerFingerprint, p.public_key AS peerPublicKey,
               a.sync_key AS albumSyncKey, a.name AS albumName,
               mi.date_taken_utc AS dateTakenUtcMillis, mi.width, mi.height,
               mi.duration_ms AS durationMs, mt.asset_kind AS assetKind,
               g.sync_key AS groupSyncKey, g.name AS groupName
        FROM media_transfers mt
        INNER JOIN media_items mi ON mt.media_item_id = mi.id
        INNER JOIN peers p ON mt.peer_id = p.id
        LEFT JOIN albums a ON mt.album_id = a.id
        LEFT JOIN groups g ON a.group_id = g.id
        WHERE mt.state <> 'ACKED'
          AND mt.attempt_count < :maxAttempts
          AND (
            mt.state <> 'FAILED'
            OR mt.error_message IN ('unreachable', 'secure_channel_setup_failed')
          )
          AND (mt.last_attempt_at IS NULL OR mt.last_attempt_at + MIN(
                :baseBackoffMillis * (1 << mt.attempt_count), :maxBackoffMillis
              ) <= :nowMillis)
          AND (
            mt.state <> 'IN_PROGRESS'
            OR mt.last_attempt_at IS NULL
            OR mt.last_attempt_at <= :inProgressStaleMillis
          )
          AND (
            mt.state <> 'FAILED' AND mt.last_attempt_at IS NULL
            OR mt.error_message IN ('unreachable', 'secure_channel_setup_failed')
            OR mt.attempt_count = 0
            OR mt.error_message IS NOT :unreachableErrorMessage
          )
        ORDER BY
            CASE WHEN mt.attempt_count = 0
                 OR mt.error_message IN ('unreachable', 'secure_channel_setup_failed')
                 THEN 0 ELSE 1 END ASC,
            CASE WHEN mt.state = 'PENDING'
                 AND (mt.last_attempt_at IS NULL OR mt.last_attempt_at <= mt.updated_at)
                 THEN 0 ELSE 1 END ASC,
            mt.updated_at ASC,
            mt.id ASC
        LIMIT :limit
    """)
    /**
     * Time params are epoch millis, matching how Instants are stored. Backoff is lastAttemptAt +
     * min(base * 2^attemptCount, max). Example: base 5000, max 300000: attempt 3 waits 40000 ms,
     * attempt 7 is capped at 300000. inProgressStaleMillis is a cutoff instant: IN_PROGRESS rows
     * come back only when last attempted at or before it. In the last filter AND binds tighter
     * than OR, and `IS NOT` is null-safe, so rows with a null errorMessage pass. A row whose code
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
            attempt_count = attempt_count + 1,
            last_attempt_at = :now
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
        SELECT MIN(last_attempt_at + MIN(
            :baseBackoffMillis * (1 << attempt_count), :maxBackoffMillis
        ))
        FROM media_transfers
        WHERE state = 'FAILED'
          AND attempt_count < :maxAttempts
          AND error_message IN ('unreachable', 'secure_channel_setup_failed')
          AND last_attempt_at IS NOT NULL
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
        WHERE id IN (:ids) AND state = 'IN_PROGRESS'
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
    @Query("DELETE FROM media_transfers WHERE album_id = :albumId AND media_item_id IN (:mediaItemIds)")
    suspend fun deleteForAlbumAndMedia(albumId: Long, mediaItemIds: List<Long>)
}
