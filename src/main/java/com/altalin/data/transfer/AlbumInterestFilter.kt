package com.altalin.data.transfer

/**
 * Decides whether an incoming album is wanted on this device.
 */
interface AlbumInterestFilter {
    /**
     * The group key is passed as well, so interest can be decided per group.
     */
    suspend fun acceptsAlbum(albumSyncKey: String?, groupSyncKey: String?): Boolean
}
