package com.altalin.pairing

import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.local.dao.InviteDao
import com.altalin.data.local.entity.Invite
import com.altalin.data.repository.DefaultGroupResolver
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.repository.PeerRepository
import java.io.IOException
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Production [InviteSessionHandler]. While a claimable invite exists, an
 * incoming pairing session runs the shower side of the handshake: the
 * dialer's presented token must match a stored invite, which is leased for
 * the session, burned on success and released again when the session
 * aborts.
 */
@Singleton
class InviteSessionHandlerImpl @Inject constructor(
    private val identity: IdentityKeyManager,
    private val handshake: PairingHandshake,
    private val pairingRepository: PairingRepository,
    private val peerRepository: PeerRepository,
    private val inviteDao: InviteDao,
    private val persister: VerifiedPeerPersister,
    private val joinNotifier: FamilyJoinNotifier,
    // Looks up the group info handed to the handshake for the claimed
    // invite's group.
    private val groupRepository: GroupRepository,
    // The fallback group when the claimed invite carries none.
    private val defaultGroupResolver: DefaultGroupResolver,
    private val clock: Clock,
) : InviteSessionHandler {
    override suspend fun handlerIfActive(): (suspend (PairingTransport) -> PairingOutcome)? {
        val now = Instant.now(clock)
        val cutoff = now.minusMillis(CLAIM_LEASE_MS)
        // A lease counts only if it is newer than the cutoff. For example, a claim taken 200,000
        // ms ago is past the 180,000 ms lease and no longer hides the row.
        if (inviteDao.getClaimable(now, cutoff).isEmpty()) return null
        // Without a self display name no handler is offered, even when claimable invites exist.
        val selfDisplayName = peerRepository.selfDisplayName() ?: return null
        return { transport -> runInviteShower(transport, selfDisplayName) }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun runInviteShower(
        transport: PairingTransport,
        selfDisplayName: String,
        logError: (String, Throwable) -> Unit = DEFAULT_LOG_ERROR,
    ): PairingOutcome {
        // Published from inside `runAsShower`'s claim-matcher call so the
        // catch blocks can release the lease even when the handshake fails
        // before persistence burns the row.
        var claimedId: Long? = null
        // The claimed invite row, captured right next to `claimedId`; its
        // group picks the peers and group info handed to the handshake.
        var claimedInvite: Invite? = null
        return try {
            val result =
                withTimeout(INVITE_HANDSHAKE_TIMEOUT_MS) {
                    handshake.runAsShower(
                        transport,
                        identity.publicKey(),
                        identity.privateKey(),
                        selfDisplayName,
                        PairingHandshake.TOKEN_BYTES,
                        { presentedToken ->
                            val invite = claimMatching(presentedToken)
                            // Both fields are set before the matcher returns true, so every catch
                            // block below can see which lease to release.
                            if (invite != null) {
                                claimedId = invite.id
                                claimedInvite = invite
                            }
                            invite != null
                        },
                        // The claimed invite's group's peers, or the default
                        // group's when the invite carries no group.
                        {
                            // This is evaluated when the handshake calls it. If no invite has been
                            // claimed at that point, the default group's peers are used.
                            pairingRepository.knownPeersForIntroduction(
                                claimedInvite?.groupId ?: defaultGroupResolver.resolve(),
                            )
                        },
                        pairingRepository.selfProfile(),
                        // The claimed invite's group info, falling back to the
                        // default group's.
                        {
                            val groupId = claimedInvite?.groupId
                            (groupId?.let { groupRepository.getGroupInfo(it) }
                                ?: groupRepository.getGroupInfo(defaultGroupResolver.resolve()))
                        },
                    )
                }
            // If the handshake returns without the matcher having accepted a token, this throws
            // IllegalArgumentException. The generic branch below logs it and maps it to UNKNOWN.
            val claimedId =
                requireNotNull(claimedId) { "runAsShower succeeded without a claimed invite" }
            // `1` means this session burned the invite row.
            val consumed =
                inviteDao.consume(
                    claimedId,
                    Instant.now(clock),
                    result.peerFingerprint,
                    result.peerDisplayName,
                )
            val outcome = persister.persist(result)
            // Only a count of 1 notifies. A count of 0 still persists the peer but sends no join
            // notification.
            if (consumed == 1) {
                joinNotifier.onMemberJoined(result.peerDisplayName)
            }
            outcome
        } catch (e: TimeoutCancellationException) {
            // A deadline-expired handshake is torn down: release any lease
            // we took so it isn't held until the lease expires.
            releaseClaim(claimedId)
            PairingOutcome.Failure(PairingError.TIMEOUT)
        } catch (e: CancellationException) {
            // A cancelled handshake is rethrown, never mapped to a Failure;
            // the lease is still released first.
            releaseClaim(claimedId)
            throw e
        } catch (e: PairingHandshakeException) {
            // A protocol/auth rejection: release the lease and report it as
            // an auth failure.
            releaseClaim(claimedId)
            PairingOutcome.Failure(PairingError.AUTH)
        } catch (e: IOException) {
            releaseClaim(claimedId)
            PairingOutcome.Failure(PairingError.NETWORK)
        } catch (e: Exception) {
            // Any other in-handler failure is logged before it's mapped to an
            // opaque `Failure`, and a still-held lease is released
            // (`releaseClaim(null)` is a no-op).
            logError("runInviteShower threw unexpectedly", e)
            releaseClaim(claimedId)
            PairingOutcome.Failure(PairingError.UNKNOWN)
        }
    }

    /** Freeing a lease is best-effort — a failure here must never mask the
     *  outcome that triggered it (and the lease expires on its own). No-op
     *  when no claim was taken. */
    private suspend fun releaseClaim(claimedId: Long?) {
        // runCatching swallows any DAO failure, so the caller's outcome or rethrow is unchanged.
        if (claimedId != null) runCatching { inviteDao.releaseClaim(claimedId) }
    }

    /**
     * The last claimable invite whose stored token equals `presentedToken`
     * (constant-time compare), leased under a fresh `now`. Rows whose token
     * can't be decoded are skipped. `null` when nothing matches or the lease
     * couldn't be taken.
     */
    private suspend fun claimMatching(presentedToken: ByteArray): Invite? {
        val now = Instant.now(clock)
        val cutoff = now.minusMillis(CLAIM_LEASE_MS)
        // Every decodable row is compared, even after a hit. When several rows share a token, the
        // last one in query order is the one claimed.
        var match: Invite? = null
        for (invite in inviteDao.getClaimable(now, cutoff)) {
            val storedToken = decodeTokenOrNull(invite.token) ?: continue
            if (!MessageDigest.isEqual(storedToken, presentedToken)) continue
            match = invite
        }
        if (match == null) return null
        // The claim is re-checked against the same `now` and cutoff. If another session leased the
        // row after the read above, the count is 0 and the token is refused.
        return if (inviteDao.claim(match.id, now, cutoff) == 1) match else null
    }

    /** Decodes a stored base64url invite token, or null for a corrupt or
     *  non-base64url token. */
    private fun decodeTokenOrNull(token: String): ByteArray? =
        try {
            // Only the URL-safe alphabet is accepted; a token using '+' or '/' decodes to null and
            // is skipped.
            Base64.getUrlDecoder().decode(token)
        } catch (_: IllegalArgumentException) {
            null
        }

    private companion object {
        // Bounds how long a stalled dialer can hold the handshake.
        const val INVITE_HANDSHAKE_TIMEOUT_MS = 90_000L

        // A claim older than this no longer holds the invite row, so a crash
        // mid-handshake frees the row instead of leaking it.
        const val CLAIM_LEASE_MS = 3 * 60 * 1000L

        const val TAG = "InviteSessionHandlerImpl"

        /**
         * The default sends unexpected failures to DiagnosticsLog under TAG. Callers of
         * runInviteShower may pass another sink.
         */
        val DEFAULT_LOG_ERROR: (String, Throwable) -> Unit = { message, cause ->
            DiagnosticsLog.e(TAG, message, cause)
        }
    }
}
