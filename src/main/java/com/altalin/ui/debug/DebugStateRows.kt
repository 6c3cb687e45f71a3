/*
 * Converts stored peers, transfer counts, failure messages, albums, invites and removed peers into
 * UI row objects and short display strings. Every builder is a pure mapping over caller-supplied
 * lists and a shared `now`, so all relative times in one pass are measured against the same
 * instant. Transfer counts are grouped by peer and expanded into per-state buckets in
 * `TransferState` order. Counts whose peer is missing from the peer list are reported separately
 * as orphans, sorted by peer id.
 */
package com.altalin.ui.debug

import com.altalin.data.local.entity.Album
import com.altalin.data.local.entity.Invite
import com.altalin.data.local.entity.Peer
import com.altalin.data.local.entity.RemovedPeer
import com.altalin.data.local.entity.TransferState
import com.altalin.data.local.relation.AlbumMediaCount
import com.altalin.data.local.relation.PeerFailureMessage
import com.altalin.data.local.relation.TransferStateCount
import java.time.Duration
import java.time.Instant

/**
 * Values longer than 16 characters shrink to the first 8, an ellipsis and the last 4. A
 * 20-character id becomes 13 characters, while a 16-character id is kept whole.
 */
private const val SHORT_ID_HEAD = 8
private const val SHORT_ID_MAX = 16
private const val SHORT_ID_TAIL = 4

/** Shortens long identifiers to head…tail; blank or missing values render as a dash. */
fun shortId(value: String?): String {
    if (value.isNullOrBlank()) return "—"
    return if (value.length > SHORT_ID_MAX) "${value.take(SHORT_ID_HEAD)}…${value.takeLast(SHORT_ID_TAIL)}" else value
}

/**
 * Integer division drops the leftover seconds, so 5,430,000 ms gives 90 minutes, shown as "1h
 * 30m", and anything under a minute shows "0m".
 */
fun formatDuration(millis: Long): String {
    val totalMinutes = millis / 60_000L
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return if (hours > 0L) "${hours}h ${minutes}m" else "${minutes}m"
}

/** Human-readable distance between [at] and [now], e.g. "5m ago" or "in 2d". */
fun relativeTime(at: Instant?, now: Instant): String {
    if (at == null) return "never"
    // The duration is positive when `at` lies before `now` and negative when it lies in the
    // future; that sign alone picks "ago" or "in". Each unit truncates, so 90 seconds past prints
    // "1m ago" and 47 hours ahead prints "in 1d".
    val elapsed = Duration.between(at, now)
    val magnitude = elapsed.abs()
    val text = when {
        magnitude.seconds < 60L -> "${magnitude.seconds}s"
        magnitude.toMinutes() < 60L -> "${magnitude.toMinutes()}m"
        magnitude.toHours() < 24L -> "${magnitude.toHours()}h"
        else -> "${magnitude.toDays()}d"
    }
    return if (elapsed.isNegative) "in $text" else "$text ago"
}

/**
 * Checks run in precedence order: revocation beats consumption, which beats expiry, which beats a
 * claim. An expiry equal to `now` already counts as expired, and a claimed invite past its expiry
 * shows as expired.
 */
fun inviteBucketFor(invite: Invite, now: Instant): InviteBucket = when {
    invite.revokedAt != null -> InviteBucket.REVOKED
    invite.consumedAt != null -> InviteBucket.CONSUMED
    !invite.expiresAt.isAfter(now) -> InviteBucket.EXPIRED
    invite.claimedAt != null -> InviteBucket.CLAIMED
    else -> InviteBucket.OPEN
}

fun buildPeerRows(
    peers: List<Peer>,
    counts: List<TransferStateCount>,
    failures: List<PeerFailureMessage>,
    now: Instant,
): List<DebugPeerUi> {
    // One peer can have several state rows, so counts are grouped; if a peer has more than one
    // failure row, `associate` keeps the last.
    val countsByPeer = counts.groupBy { it.peerId }
    val failureByPeer = failures.associate { it.peerId to it.errorMessage }

    // Self first, then alphabetical
    return peers
        .sortedWith(compareByDescending<Peer> { it.isSelf }.thenBy { it.displayName.lowercase() })
        .map { peer ->
            val host = peer.lastSeenHost
            // An address is shown only when both host and port are known; otherwise the row gets
            // null.
            val address = host?.let { h -> peer.lastSeenPort?.let { port -> "$h:$port" } }
            DebugPeerUi(
                peer.id,
                peer.displayName,
                peer.isSelf,
                peer.publicKeyFingerprint,
                shortId(peer.publicKeyFingerprint),
                relativeTime(peer.lastSeenAt, now),
                address,
                bucketsFor(countsByPeer[peer.id] ?: emptyList()),
                failureByPeer[peer.id],
            )
        }
}

/** Transfer counts for peers that no longer exist in the peer table. */
fun buildOrphanTransfers(peers: List<Peer>, counts: List<TransferStateCount>): List<OrphanTransfersUi> {
    // A count is an orphan when its peer id is not among the given peers.
    val knownIds = peers.mapTo(mutableSetOf()) { it.id }
    return counts
        .filterNot { knownIds.contains(it.peerId) }
        .groupBy { it.peerId }
        .map { (peerId, rows) -> OrphanTransfersUi(peerId, bucketsFor(rows)) }
        .sortedBy { it.peerId }
}

/** One bucket per transfer state present in [rows], in enum order. */
private fun bucketsFor(rows: List<TransferStateCount>): List<TransferBucketUi> {
    // If two rows share a state, the later one wins; states with no row are omitted rather than
    // shown as zero.
    val byState = rows.associateBy { it.state }
    return TransferState.entries.mapNotNull { state ->
        byState[state]?.let { TransferBucketUi(state, it.count, it.maxAttemptCount) }
    }
}

fun buildAlbumRows(albums: List<Album>, mediaCounts: List<AlbumMediaCount>, now: Instant): List<DebugAlbumUi> {
    // Albums without a media count row show 0 items, and albums never left get a null left-time.
    val countById = mediaCounts.associate { it.albumId to it.mediaCount }
    return albums.map { album ->
        DebugAlbumUi(
            album.id,
            album.name,
            shortId(album.syncKey),
            countById[album.id] ?: 0,
            album.isSharedWithFamily,
            album.leftAt?.let { relativeTime(it, now) },
        )
    }
}

fun formatProbe(probe: PeerProbeUi): String = when (probe) {
    PeerProbeUi.Running -> "probing…"
    PeerProbeUi.NotProbeable -> "no fingerprint — never paired"
    is PeerProbeUi.Done ->
        if (probe.probes.isEmpty()) {
            "no transports attempted"
        } else {
            // Unreachable transports still report how long the attempt took.
            probe.probes.joinToString("  ·  ") { result ->
                if (result.reachable) {
                    "${result.transport.name} ${result.elapsedMs}ms"
                } else {
                    "${result.transport.name} unreachable (${result.elapsedMs}ms)"
                }
            }
        }
}

fun buildRemovedPeerRows(removed: List<RemovedPeer>, now: Instant): List<RemovedPeerUi> =
    removed.map {
        RemovedPeerUi(
            shortId(it.fingerprint),
            it.displayName,
            relativeTime(it.removedAt, now),
        )
    }

fun buildInviteRows(invites: List<Invite>, now: Instant): List<InviteUi> =
    invites.map { invite ->
        InviteUi(
            invite.id,
            invite.label,
            inviteBucketFor(invite, now),
            relativeTime(invite.expiresAt, now),
            invite.consumedByDisplayName,
        )
    }

/** One album row: id, name, short sync key, item count, shared/local and when we left it. */
fun formatAlbum(album: DebugAlbumUi): String =
    "#${album.id} ${album.name}  key=${album.syncKeyShort}  ${album.photoCount} items  " +
        (if (album.isSharedWithFamily) "shared" else "local") +
        (album.leftRelative?.let { "  left $it" } ?: "")
