package com.altalin.ui.family

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altalin.domain.repository.EntitlementRepository
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.PeerRepository
import com.altalin.domain.sync.SyncTrigger
import com.altalin.pairing.GossipFanout
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Clock
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Écran famille : une [FamilySection] par groupe réseau avec ses membres, le profil de l'utilisateur
 * et la gestion des groupes.
 */
@HiltViewModel
class FamilyViewModel @Inject constructor(
    private val peerRepository: PeerRepository,
    private val groupRepository: GroupRepository,
    private val entitlementRepository: EntitlementRepository,
    private val syncTrigger: SyncTrigger,
    private val gossipFanout: GossipFanout,
    private val clock: Clock,
) : ViewModel() {

    /**
     * Une section par groupe réseau, avec ses membres en temps réel, +`flatMapLatest` sur la liste des groupes :
     * créer / renommer / supprimer un groupe met à jour les sections en direct.
     */
    val sections: StateFlow<List<FamilySection>> = groupRepository.observeGroups()
        .flatMapLatest { groups ->
            if (groups.isEmpty()) {
                flowOf(emptyList())
            } else {
                // The combine waits until every group's member flow has emitted once, then keeps
                // sections in the same order as the group list. Combining an empty list emits
                // nothing, so the empty branch above is needed for the screen to get an empty
                // list.
                combine(groups.map { g ->
                    peerRepository.observeFamilyMembersInGroup(g.id).map { members ->
                        FamilySection(
                            groupId = g.id,
                            groupName = g.name,
                            members = members.map {
                                FamilyMemberUi(
                                    id = it.id,
                                    displayName = it.displayName,
                                    presence = presenceFor(it.lastSeenAt, Instant.now(clock)),
                                    avatarId = it.avatarId,
                                )
                            },
                        )
                    }
                }) { it.toList() }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /** Vrai tant qu'une synchro immédiate est en cours ; false par défaut. */
    val isSyncing: StateFlow<Boolean> = syncTrigger.observeImmediateSyncInProgress()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /** Nom affiché de l'identité SELF ; null tant que non chargé. */
    private val _selfName = MutableStateFlow<String?>(null)
    val selfName: StateFlow<String?> = _selfName.asStateFlow()

    /** id d'avatar de l'identité SELF. */
    private val _selfAvatarId = MutableStateFlow<String?>(null) // null tant que non chargé, sinon l'id
    val selfAvatarId: StateFlow<String?> = _selfAvatarId.asStateFlow()

    /** Les groupes réseau, en options pour le picker. */
    val groupOptions: StateFlow<List<GroupOption>> = groupRepository.observeGroups()
        .map { groups -> groups.map { GroupOption(it.id, it.name) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /** Autorisation de créer un groupe ; false jusqu'au chargement de l'entitlement. */
    val canCreateGroup: StateFlow<Boolean> = entitlementRepository.canCreateGroup
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /**
     * These two loads run independently and may finish in either order. Until each one finishes,
     * its value stays null.
     */
    init {
        viewModelScope.launch { _selfName.value = peerRepository.selfDisplayName() }
        viewModelScope.launch { _selfAvatarId.value = peerRepository.selfAvatarId() }
    }

    fun createGroup(name: String) {
        val trimmed = name.trim()
        // Names are trimmed, so a blank input such as "   " never reaches the repository.
        if (trimmed.isEmpty()) return
        viewModelScope.launch { groupRepository.createGroup(trimmed) }
    }

    fun renameGroup(groupId: Long, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch { groupRepository.renameGroup(groupId, trimmed) }
    }

    fun leaveGroup(groupId: Long) {
        viewModelScope.launch { groupRepository.leaveGroup(groupId) }
    }

    fun purchasePremium(activity: Activity) {
        viewModelScope.launch { entitlementRepository.purchasePremium(activity) }
    }

    /** Ajoute un membre famille sous le nom saisi (ignoré si vide). */
    fun addMember(displayName: String) {
        val name = displayName.trim()
        if (name.isEmpty()) return
        viewModelScope.launch { peerRepository.addFamilyMember(name) }
    }

    fun removeMember(id: Long) {
        viewModelScope.launch { peerRepository.removeFamilyMember(id) }
    }

    fun saveSelfProfile(name: String, avatarId: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            // The name and avatar are persisted before the local state changes. If a write throws,
            // nothing below it runs.
            peerRepository.setSelfDisplayName(trimmed)
            peerRepository.setSelfAvatarId(avatarId)
            // The flows are updated here because they are loaded only once, in init.
            _selfName.value = trimmed
            _selfAvatarId.value = avatarId
            // The fan-out runs only after both writes, so peers receive the saved profile.
            gossipFanout.fanOutAsync(excludeFingerprint = null) // propage le nouveau profil aux pairs
        }
    }

    /** Demande une synchro immédiate. */
    fun forceSync() {
        syncTrigger.requestImmediateSync()
    }

    private companion object {
        /**
         * Upstream flows stay active for 5,000 ms after the last collector leaves, so a
         * resubscription within that window does not restart them.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}

/**
 * Buckets a peer's last-seen time relative to [now]: never seen, active now,
 * away, or last seen a whole number of days ago (at least one).
 */
fun presenceFor(lastSeenAt: Instant?, now: Instant): Presence {
    if (lastSeenAt == null) return Presence.NeverSeen
    val age = Duration.between(lastSeenAt, now)
    return when {
        // A lastSeenAt later than now gives a negative age, which counts as active now.
        age < ACTIVE_NOW_THRESHOLD -> Presence.ActiveNow
        age < AWAY_THRESHOLD -> Presence.Away
        else -> Presence.LastSeen(days = age.toDays().coerceAtLeast(1L))
    }
}

private val ACTIVE_NOW_THRESHOLD: Duration = Duration.ofMinutes(5)
private val AWAY_THRESHOLD: Duration = Duration.ofHours(24)
