package com.altalin.diagnostics

import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.dao.PeerDao
import com.altalin.data.local.entity.Peer

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Attaches the user's identity fingerprint and family context to diagnostics, kept current
 * as the family changes.
 *
 * No peer-ids, no names, no photo/media data — only the local identity fingerprint and a
 * family-member count.
 */
@Singleton
class CrashContextReporter @Inject constructor(
    private val peerDao: PeerDao,
    private val identity: IdentityKeyManager,
) {
    /**
     * Runs until the caller's scope is cancelled. Calling it twice starts a second collector that
     * reports the same values.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            // The fingerprint is reported once before collecting starts, so it is set even if the
            // family flow never emits.
            reportUserFingerprintTraced()
            peerDao.observeFamilyMembers().collect { peers ->
                onFamilyMembersChangedTraced(peers)
            }
        }
    }

    /**
     * Map the local identity's fingerprint (see [IdentityKeyManager.fingerprint]) onto diagnostics.
     * [setUserId] is injectable so this stays unit-testable.
     */
    internal fun reportUserFingerprintTraced(
        setUserId: (String) -> Unit = DiagnosticsLog::setUserFingerprint,
    ) {
        setUserId(identity.fingerprint())
    }

    /**
     * Attach the family context (the member count) to diagnostics. [setCount]
     * is injectable so this stays unit-testable.
     */
    internal fun onFamilyMembersChangedTraced(
        peers: List<Peer>,
        setCount: (Int) -> Unit = DiagnosticsLog::setFamilyMemberCount,
    ) {
        // An empty family reports 0, and each emission overwrites the previous count.
        setCount(peers.size)
    }
}
