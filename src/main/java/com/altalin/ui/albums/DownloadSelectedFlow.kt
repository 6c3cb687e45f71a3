/*
 * Watches the album's media and all original-request rows together, running collectDownloads on
 * each combined emission until it returns true. first then stops collecting and returns the pair
 * that finished the batch, while the caller's set and counters are updated in place.
 */
package com.altalin.ui.albums

import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.relation.AlbumWithMedia
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/** Flow-observing download of the picked items until each has been saved or fetch-failed. */
internal suspend fun AlbumDetailViewModel.downloadSelectedFlow(
    remaining: MutableSet<Long>,
    albumName: String,
    savedNow: Ref.IntRef,
    arrivedTotal: Ref.IntRef,
    failedTotal: Ref.IntRef,
): Pair<AlbumWithMedia?, List<OriginalRequest>> {
    return combine(
        albumRepository.observeAlbumWithMedia(albumId),
        originalRequestDao.observeAll(),
        ::combineAlbumAndRequests,
    ).first { pair ->
        collectDownloads(pair, remaining, albumName, savedNow, arrivedTotal, failedTotal)
    }
}
