/*
 * Creates, lists, revokes and purges invites stored through InviteDao, reading every timestamp
 * from the injected Clock. Creation checks a cap on active invites, draws a random secret from
 * libsodium, stores it as unpadded URL-safe Base64 and returns the raw bytes. The active-invite
 * flow decodes those tokens back to bytes, so an open invite's QR can be rebuilt from the database
 * row.
 */
package com.altalin.data.repository

import com.goterl.lazysodium.LazySodium
import com.altalin.data.local.dao.InviteDao
import com.altalin.data.local.entity.Invite
import com.altalin.domain.repository.ActiveInvite
import com.altalin.domain.repository.InviteRepository
import com.altalin.domain.repository.NewInvite
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Création/révocation d'invitations. Le jeton persisté est l'encodage URL-safe Base64 du
 * secret brut, ce qui permet de réafficher le QR d'une invitation encore active.
 */
class InviteRepositoryImpl @Inject constructor(
    private val inviteDao: InviteDao,
    private val sodium: LazySodium,
    private val clock: Clock,
) : InviteRepository {

    override suspend fun createInvite(ttl: Duration, label: String?, groupId: Long?): NewInvite {
        val now = Instant.now(clock)
        // With the cap at 5, a sixth call while five are active throws IllegalStateException from
        // error() and inserts nothing.
        if (inviteDao.countActive(now) >= MAX_ACTIVE_INVITES) {
            error("Too many active invites (max $MAX_ACTIVE_INVITES) — revoke one before creating another.")
        }
        // 16 bytes are 128 bits, which encode to 22 Base64 characters without padding.
        val secret = sodium.randomBytesBuf(TOKEN_BYTES) // 16 octets
        val expiresAt = now.plus(ttl)
        val id = inviteDao.insert(
            Invite(
                // Jeton URL-safe Base64 sans padding.
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret),
                label = label,
                createdAt = now,
                expiresAt = expiresAt,
                groupId = groupId,
            ),
        )
        // The caller gets the raw secret, not the stored token, plus the row id that insert
        // returned.
        return NewInvite(id, secret, expiresAt)
    }

    override fun observeActive(): Flow<List<ActiveInvite>> =
        inviteDao.observeOpen().map { invites ->
            val now = Instant.now(clock)
            // Expiry is checked against the clock only when the DAO emits, so an invite that
            // expires between emissions stays listed until the next emission.
            invites
                .filter { it.expiresAt > now }
                .mapNotNull { inv ->
                    // token est l'encodage du secret brut. On le décode pour réafficher le QR ;
                    // une ligne corrompue est écartée plutôt que de casser tout le flux.
                    val secret = try {
                        // The URL decoder accepts unpadded input, so it reads the tokens that
                        // createInvite writes.
                        Base64.getUrlDecoder().decode(inv.token)
                    } catch (e: IllegalArgumentException) {
                        return@mapNotNull null
                    }
                    ActiveInvite(
                        inv.id,
                        inv.label,
                        inv.createdAt,
                        inv.expiresAt,
                        secret,
                    )
                }
        }

    override suspend fun revoke(id: Long) {
        inviteDao.revoke(id, Instant.now(clock))
    }

    /**
     * This is the same count that createInvite compares with the cap.
     */
    override suspend fun activeCount(): Int = inviteDao.countActive(Instant.now(clock))

    override suspend fun purgeExpired() {
        // The current instant is the cutoff passed to the DAO.
        inviteDao.deleteExpiredBefore(Instant.now(clock))
    }

    private companion object {
        const val TOKEN_BYTES = 16
        const val MAX_ACTIVE_INVITES = 5
    }
}
