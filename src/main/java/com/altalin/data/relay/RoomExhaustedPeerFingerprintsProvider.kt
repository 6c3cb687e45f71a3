package com.altalin.data.relay

import com.altalin.data.local.dao.MediaTransferDao
import com.altalin.data.sync.TransferRetryPolicy
import javax.inject.Inject

/**
 * Production [ExhaustedPeerFingerprintsProvider]: reads the exhausted peer fingerprints fresh
 * from the Room DAO on every call.
 */
class RoomExhaustedPeerFingerprintsProvider @Inject constructor(
    private val mediaTransferDao: MediaTransferDao,
) : ExhaustedPeerFingerprintsProvider {
    /**
     * Nothing is cached, so every call queries the DAO again, always passing
     * [TransferRetryPolicy.MAX_ATTEMPTS].
     */
    override suspend fun get(): List<String> =
        mediaTransferDao.getExhaustedPeerFingerprints(TransferRetryPolicy.MAX_ATTEMPTS)
}
