/*
 * Processes one emission of album media plus original-request rows for a batch download, shrinking
 * the caller-owned remaining set as items fail or become fully local. The Ref counters live across
 * calls, so totals accumulate.
 */
package com.altalin.ui.albums

import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.local.relation.AlbumWithMedia
import com.altalin.ui.common.SnackbarMessage
import kotlin.jvm.internal.Ref

/**
 * One observation tick of a download batch: FULL_LOCAL items are exported to Pictures, failed
 * fetches are counted. Returns true once no requested item remains.
 */
internal suspend fun AlbumDetailViewModel.collectDownloads(
    pair: Pair<AlbumWithMedia?, List<OriginalRequest>>,
    remaining: MutableSet<Long>,
    albumName: String,
    savedNow: Ref.IntRef,
    arrivedTotal: Ref.IntRef,
    failedTotal: Ref.IntRef,
): Boolean {
    val (awm, requests) = pair
    // A null album gives an empty map, so no remaining item can count as arrived.
    val byId = awm?.media.orEmpty().associateBy { it.id }
    requests
        .filter { it.state == OriginalRequestState.FAILED && it.mediaItemId in remaining }
        .forEach {
            // Failed requests are dropped first, so a failed item is never exported below.
            remaining -= it.mediaItemId
            failedTotal.element++
        }
    // Copied to a list because the loop below removes from remaining.
    val arrived = remaining.filter {
        byId[it]?.localAvailability == LocalAvailability.FULL_LOCAL
    }
    arrived.forEach { itemId ->
        val item = byId.getValue(itemId)
        mediaDownloader.downloadToPictures(item.contentUri, item.displayName)
            .onSuccess { arrivedTotal.element++ }
            .onFailure { failedTotal.element++ }
        remaining -= itemId
    }
    if (remaining.isEmpty()) {
        // For example, 2 saved earlier plus 3 exported here reports 5 saved.
        _snackbarMessages.send(
            SnackbarMessage.DownloadFinished(
                albumName,
                savedNow.element + arrivedTotal.element,
                failedTotal.element,
            ),
        )
        return true
    }
    return false
}
