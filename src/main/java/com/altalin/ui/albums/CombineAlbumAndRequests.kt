package com.altalin.ui.albums

import com.altalin.data.local.entity.OriginalRequest
import com.altalin.data.local.relation.AlbumWithMedia

/**
 * Pairs the album's media with every original-request row.
 */
internal fun combineAlbumAndRequests(
    media: AlbumWithMedia?,
    requests: List<OriginalRequest>,
): Pair<AlbumWithMedia?, List<OriginalRequest>> = media to requests
