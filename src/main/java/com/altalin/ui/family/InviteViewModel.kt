package com.altalin.ui.family

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altalin.analytics.Analytics
import com.altalin.crypto.IdentityKeyManager
import com.altalin.domain.repository.InviteRepository
import com.altalin.domain.repository.PeerRepository
import com.altalin.pairing.InviteLinkCodec
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Duration
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Owns the active-invite list and link creation for the Family screen.
 */
@HiltViewModel
class InviteViewModel @Inject constructor(
    private val inviteRepository: InviteRepository,
    private val peerRepository: PeerRepository,
    private val identity: IdentityKeyManager,
    private val analytics: Analytics,
) : ViewModel() {

    private companion object {
        /**
         * Keeps the upstream running five seconds after the last collector leaves, so a brief gap
         * such as a configuration change doesn't restart the query.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }

    /** Every active invite, encoded with the local display name (empty when unset). */
    val activeInvites: StateFlow<List<InviteUiModel>> =
        inviteRepository.observeActive()
            .map { invites ->
                val selfName = peerRepository.selfDisplayName().orEmpty()
                // The display name is read once per list emission, so a later name change only
                // shows up in the links when the invite list next emits.
                invites.map { invite ->
                    InviteUiModel(
                        id = invite.id,
                        label = invite.label,
                        createdAt = invite.createdAt,
                        expiresAt = invite.expiresAt,
                        link = InviteLinkCodec.encodeHttpsLink(
                            publicKey = identity.publicKey(),
                            token = invite.token,
                            displayName = selfName,
                        ),
                    )
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Fire-and-forget, not awaited, so the list may briefly show expired rows before the purge
     * completes.
     */
    init {
        // Drop expired rows on entry.
        viewModelScope.launch { inviteRepository.purgeExpired() }
    }

    /** Create a new invite and return the full share link, or null when there is no display name yet or creation fails. `groupId` is passed through to the repository. */
    suspend fun createInvite(
        ttl: Duration,
        groupId: Long? = null,
    ): String? {
        // Checked before creating, so a missing name leaves no stored invite behind.
        val selfName = peerRepository.selfDisplayName() ?: return null
        val invite = try {
            inviteRepository.createInvite(ttl, groupId = groupId)
        } catch (e: IllegalStateException) {
            // Only this exception type becomes null; other failures reach the caller.
            return null
        }
        // Logged only after the repository returns an invite.
        analytics.logInviteCreated()
        return InviteLinkCodec.encodeHttpsLink(
            publicKey = identity.publicKey(),
            token = invite.token,
            displayName = selfName,
        )
    }

    /** Revoke an invite from the list. */
    fun revoke(id: Long) {
        viewModelScope.launch { inviteRepository.revoke(id) }
    }
}
