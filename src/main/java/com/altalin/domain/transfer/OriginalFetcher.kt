package com.altalin.domain.transfer

import com.altalin.data.local.entity.OriginalRequest

/**
 * Port for fulfilling original-fetch requests.
 */
interface OriginalFetcher {
    /**
     * The default fetchBatch calls this once per request, in order; duplicate ids keep the last
     * result.
     */
    suspend fun fetch(request: OriginalRequest): FetchResult

    /**
     * Fulfils many requests. Results are keyed by request id; by default each request is
     * fetched in turn through [fetch].
     */
    suspend fun fetchBatch(requests: List<OriginalRequest>): Map<Long, FetchResult> =
        requests.associate { it.id to fetch(it) }
}
