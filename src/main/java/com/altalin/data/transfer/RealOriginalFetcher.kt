package com.altalin.data.transfer

import com.altalin.data.local.dao.MediaItemDao
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequest
import com.altalin.domain.transfer.FetchResult
import com.altalin.domain.transfer.OriginalFetcher
import javax.inject.Inject

/**
 * The real [OriginalFetcher]: it asks the current family peers for an item's full original.
 *
 * Per request it finds the item in our own library, then asks each peer through
 * [PeerOriginalRequester] for the item's content hash. A returned map entry of `true` means that
 * peer acknowledged; the original itself is never delivered inline here.
 */
class RealOriginalFetcher @Inject constructor(
    private val mediaItemDao: MediaItemDao,
    private val peerDao: PeerDao,
    private val requester: PeerOriginalRequester,
) : OriginalFetcher {

    /**
     * fetchBatch gives every request id a result, so getValue always finds this one.
     */
    override suspend fun fetch(request: OriginalRequest): FetchResult = fetchBatch(listOf(request)).getValue(request.id)

    override suspend fun fetchBatch(requests: List<OriginalRequest>): Map<Long, FetchResult> {
        if (requests.isEmpty()) return emptyMap()

        val results = mutableMapOf<Long, FetchResult>()

        // Resolve each request against our local library. A request whose item is missing or
        // has no content hash can't be fetched at all, so it fails up front.
        val hashByRequestId = mutableMapOf<Long, String>()
        for (request in requests) {
            val item = mediaItemDao.getById(request.mediaItemId)
            when {
                item == null -> results[request.id] = FetchResult.Failed("No local item ${request.mediaItemId}")
                // Already held locally — nothing to fetch.
                item.localAvailability == LocalAvailability.FULL_LOCAL -> results[request.id] = FetchResult.Received
                // This check comes after FULL_LOCAL, so a locally held item with no hash still
                // counts as received.
                item.contentHash == null -> results[request.id] =
                    FetchResult.Failed("Item ${item.id} has no content hash")
                else -> hashByRequestId[request.id] = item.contentHash!!
            }
        }
        if (hashByRequestId.isEmpty()) return results

        // Every family peer with a known public key and fingerprint is a candidate.
        val candidates = peerDao.getFamilyMembers().filter { it.publicKeyFingerprint != null && it.publicKey != null }

        // Peers are asked once per distinct hash, so requests sharing an item share one query. For
        // example, three requests over two items send two hashes.
        val distinctHashes = hashByRequestId.values.distinct()
        // Every pending request starts at 0 acknowledgements, so the getValue calls below never
        // miss a key.
        val acksPerRequest = HashMap<Long, Int>(hashByRequestId.size).also { m -> hashByRequestId.keys.forEach { m[it] = 0 } }

        // Ask every candidate peer and count, per request, how many acknowledged its hash.
        for (peer in candidates) {
            val ackedByHash = requester.requestFrom(peer, distinctHashes)
            for ((requestId, hash) in hashByRequestId) {
                // Only an explicit true counts. A missing or false entry means that peer did not
                // acknowledge.
                if (ackedByHash[hash] == true) acksPerRequest[requestId] = acksPerRequest.getValue(requestId) + 1
            }
        }

        for (requestId in hashByRequestId.keys) {
            results[requestId] = if (acksPerRequest.getValue(requestId) >= 1) {
                // `Requested`, never `Received` here — the original is not delivered inline.
                FetchResult.Requested
            } else {
                // This also covers the case of no candidate peers at all.
                FetchResult.Unreachable
            }
        }
        return results
    }
}
