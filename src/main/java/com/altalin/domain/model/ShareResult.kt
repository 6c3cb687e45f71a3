package com.altalin.domain.model

/**
 * Outcome of "share these media into an album".
 *
 * @property addedToAlbum   number of media-album pairs added to the album.
 * @property transfersCreated number of outgoing transfers created.
 * @property peersTargeted  number of distinct peers targeted.
 * @property affectedMedia  number of distinct media items the action affected.
 */
data class ShareResult(
    val addedToAlbum: Int,
    val transfersCreated: Int,
    val peersTargeted: Int,
    val affectedMedia: Int,
    /** Ids of media the share couldn't support. Defaults to empty. */
    val unsupported: List<Long> = emptyList(),
)
