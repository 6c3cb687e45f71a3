package com.altalin.data.transfer

import com.altalin.domain.transfer.GroupRosterPayload

/**
 * Applies a group roster received from the peer whose fingerprint is [senderFingerprint].
 */
interface GroupRosterReconciler {
    suspend fun applyRoster(payload: GroupRosterPayload, senderFingerprint: String)
}
