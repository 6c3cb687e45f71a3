/*
 * Thread-safe tally behind the sync summary notification: callers record each received item, read
 * a snapshot, and reset when the summary is cleared. One lock guards every field.
 */
package com.altalin.notification

/**
 * Accumulates received media into a single summary: a count, plus the album and
 * sender as long as they are the same for every recorded item.
 */
class NotificationBatch {
    private val lock = Any()
    private var count = 0
    /**
     * Marks that the first record has set the reference album and sender; a null albumId can't
     * serve as that marker because null is a valid album.
     */
    private var started = false
    private var albumId: Long? = null
    private var mixedAlbums = false
    private var senderPeerId: Long? = null
    private var mixedSenders = false

    fun record(albumId: Long?, senderPeerId: Long) {
        synchronized(lock) {
            count++
            if (!started) {
                started = true
                this.albumId = albumId
                this.senderPeerId = senderPeerId
            } else {
                // The mixed flags stay true until reset, so albums 5, 7, 5 snapshot as null.
                if (this.albumId != albumId) mixedAlbums = true
                if (this.senderPeerId != senderPeerId) mixedSenders = true
            }
        }
    }

    fun snapshot(): Snapshot = synchronized(lock) {
        Snapshot(
            count = count,
            albumId = if (mixedAlbums) null else albumId,
            senderPeerId = if (mixedSenders) null else senderPeerId
        )
    }

    fun reset() {
        synchronized(lock) {
            count = 0
            started = false
            albumId = null
            mixedAlbums = false
            senderPeerId = null
            mixedSenders = false
        }
    }

    data class Snapshot(
        val count: Int,
        val albumId: Long?,
        val senderPeerId: Long?
    )
}
