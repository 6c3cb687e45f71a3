package com.altalin.ui.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.Invite
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.RemovedPeer
import com.altalin.data.local.relation.AlbumMediaCount
import com.altalin.data.local.relation.PeerFailureMessage
import com.altalin.data.local.relation.TransferStateCount
import com.altalin.domain.debug.DebugPeerActions
import com.altalin.domain.debug.DebugRuntimeStatus
import com.altalin.domain.debug.DebugStateRepository
import com.altalin.domain.debug.DebugWorkerStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Clock
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The live state of the debug screen. [probeAllPeers] / [forgetLanEndpoint] launch one-shot work in
 * [viewModelScope].
 */
@HiltViewModel
class DebugStateViewModel @Inject constructor(
    repository: DebugStateRepository,
    private val runtimeStatus: DebugRuntimeStatus,
    private val peerActions: DebugPeerActions,
    private val clock: Clock,
) : ViewModel() {

    /**
     * Keyed by peer id and held apart from the database flows, so probe results stay visible
     * across database re-emissions.
     */
    private val probes = MutableStateFlow<Map<Long, PeerProbeUi>>(emptyMap())

    /**
     * Ticks every [TICK_MILLIS] so the relative timestamps stay current without any extra observer against the
     * database.
     */
    private val ticker = flow {
        // Emits before the first delay, so the combined state appears at once rather than after
        // one tick.
        var tick = 0L
        while (true) {
            emit(tick)
            delay(TICK_MILLIS)
            tick++
        }
    }

    /** Bumped by [refresh], so the state is rebuilt (and the FGS snapshot re-read) before the next tick. */
    private val refreshRequests = MutableStateFlow(0L)

    // Database observations, combined without the ticker so they are not re-collected on every tick.
    private val dbSnapshot = combine(
        repository.observePeers(),
        repository.observeTransferCounts(),
        repository.observeLatestFailureMessages(),
        repository.observeRemovedPeers(),
        repository.observeInvites(),
    ) { peers, counts, failures, removed, invites ->
        DbSnapshot(peers, counts, failures, removed, invites)
    }

    // Album rows and their media counts.
    private val albumSnapshot = combine(
        repository.observeAlbums(),
        repository.observeAlbumMediaCounts(),
    ) { albums, mediaCounts ->
        AlbumSnapshot(albums, mediaCounts)
    }

    // In-memory runtime observations: relay online state, the receiver port and the workers.
    private val runtimeSnapshot = combine(
        runtimeStatus.observeRelayOnline(),
        runtimeStatus.observeReceiverPort(),
        runtimeStatus.observeWorkers(),
    ) { relayOnline, receiverPort, workers ->
        RuntimeSnapshot(relayOnline == true, receiverPort, workers)
    }

    /**
     * The full diagnostic state. Joins the DB read, the runtime status, the FGS snapshot, the probe overlay and the
     * ticker.
     */
    val state: StateFlow<DebugUiState> =
        combine(dbSnapshot, albumSnapshot, runtimeSnapshot, probes, merge(ticker, refreshRequests)) { db, album, runtime, probeResults, _ ->
            val nowInstant = Instant.now(clock)
            // One instant is shared by every row, so relative times within a single state agree
            // with each other.
            val peerRows = buildPeerRows(db.peers, db.counts, db.failures, nowInstant)
            // The FGS snapshot is not observed. It is re-read only when some source emits, which
            // happens at least once per tick.
            DebugUiState(
                peers = peerRows,
                probes = probeResults,
                orphanTransfers = buildOrphanTransfers(db.peers, db.counts),
                removedPeers = buildRemovedPeerRows(db.removed, nowInstant),
                invites = buildInviteRows(db.invites, nowInstant),
                albums = buildAlbumRows(album.albums, album.mediaCounts, nowInstant),
                relayOnline = runtime.relayOnline,
                receiverPort = runtime.receiverPort,
                workers = runtime.workers,
                fgsBudget = runtimeStatus.fgsBudgetSnapshot(),
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), DebugUiState())

    /**
     * Probes every peer that has a fingerprint. Marks them [PeerProbeUi.Running] first ([PeerProbeUi.NotProbeable]
     * without a fingerprint), then fills in results as each probe lands; a failed probe yields an empty result.
     */
    fun probeAllPeers() {
        // Takes the peers of the current state. Before the first emission this is the empty
        // default, and peers that show up later are not probed.
        val peers = state.value.peers
        // Replaces the whole map, so results from an earlier run and from peers no longer listed
        // are dropped.
        probes.value = peers.associate {
            it.id to (if (it.fingerprint == null) PeerProbeUi.NotProbeable else PeerProbeUi.Running)
        }
        peers.forEach { peer ->
            val fingerprint = peer.fingerprint ?: return@forEach
            viewModelScope.launch {
                // A failed probe shows up the same as a probe that found nothing.
                val results = runCatching { peerActions.probe(fingerprint) }.getOrDefault(emptyList())
                // update applies each change atomically, so probes landing together do not drop
                // each other's entries.
                probes.update { it + (peer.id to PeerProbeUi.Done(results)) }
            }
        }
    }

    /** Drops the cached LAN endpoint for [peer]. No-op for a peer without a fingerprint. */
    fun forgetLanEndpoint(peer: DebugPeerUi) {
        val fingerprint = peer.fingerprint ?: return
        viewModelScope.launch { peerActions.forgetLanEndpoint(fingerprint) }
    }

    /** Runs [worker]'s unique work right now. */
    fun runWorkerNow(worker: DebugWorkerStatus) {
        runtimeStatus.runWorkerNow(worker.uniqueWorkName)
    }

    /** Rebuilds the state now rather than on the next tick. */
    fun refresh() {
        refreshRequests.update { it + 1 }
    }

    /** Resets the app tour so it replays. */
    fun resetAppTour() {
        runtimeStatus.resetAppTour()
    }

    /**
     * The typed combine overloads take at most five flows, so the sources are grouped into
     * snapshots.
     */
    private data class DbSnapshot(
        val peers: List<Peer>,
        val counts: List<TransferStateCount>,
        val failures: List<PeerFailureMessage>,
        val removed: List<RemovedPeer>,
        val invites: List<Invite>,
    )

    private data class AlbumSnapshot(
        val albums: List<Album>,
        val mediaCounts: List<AlbumMediaCount>,
    )

    private data class RuntimeSnapshot(
        val relayOnline: Boolean,
        val receiverPort: Int?,
        val workers: List<DebugWorkerStatus>,
    )

    private companion object {
        const val TICK_MILLIS = 3_000L
        /**
         * Keeps upstream collection alive for 5 s after the last subscriber leaves, so a brief gap
         * does not restart every observation.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
