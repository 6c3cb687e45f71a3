package com.altalin.domain.transfer

/**
 * Pulls albums from a paired peer. Counterpart of [MediaSender].
 */
interface MediaPuller {
    /**
     * Pull one album by its sync key and return its summary.
     */
    suspend fun requestAlbum(albumSyncKey: String): PullSummary

    /**
     * Pull many albums (by sync key), one summary per requested album. By default each album is
     * requested in turn through [requestAlbum].
     */
    suspend fun requestAlbums(albumSyncKeys: List<String>): Map<String, PullSummary> =
        albumSyncKeys.associateWith { requestAlbum(it) }
}
