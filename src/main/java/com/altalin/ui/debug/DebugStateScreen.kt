/*
 * Renders a read-only debug screen from the view model's state, plus a diagnostics-log tail that
 * is re-read every two seconds while the screen stays in composition. One LazyColumn stacks fixed
 * items with per-list rows for workers, peers, orphan partials, removed peers, invites and albums;
 * keys carry a list prefix so ids from different lists cannot collide. User actions leave only
 * through callbacks: run-now and forget-LAN go to the view model, while export and the sync-count
 * toggle go to the caller. The log panel offers tag chips built from the current buffer, filters
 * the last lines by the chosen tag, and scrolls its own nested list to the bottom. All text rows
 * share Mono, which picks an explicit colour first, then dim or normal.
 */
package com.altalin.ui.debug

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.altalin.data.local.entity.TransferState
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.debug.DebugWorkerStatus
import com.altalin.ui.diagnostics.filterLogLines
import com.altalin.ui.diagnostics.logTags
import kotlinx.coroutines.delay

/**
 * Interval between log re-reads; each read replaces logText wholesale, so a smaller value means
 * more reads while the screen is visible.
 */
private const val LOG_POLL_MILLIS = 2_000L

/** How many trailing lines of the diagnostics log the screen renders. */
private const val LOG_TAIL_LINES = 300

/**
 * Read-only debug screen: workers, peers with their per-bucket transfer tallies and probe results,
 * orphan partials, removed peers, invites, albums and a live tail of the diagnostics log.
 *
 * Lifecycle aware: [collectAsStateWithLifecycle] stops observing while backgrounded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugStateScreen(
    onBack: () -> Unit,
    onDiagnosticsClick: () -> Unit,
    showSyncCount: Boolean,
    onShowSyncCountChange: (Boolean) -> Unit,
    viewModel: DebugStateViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The diagnostics log is re-read on a poll while this screen is shown.
    var logText by remember { mutableStateOf("") }
    // Tag filter for the log panel; null = show every tag.
    var tagFilter by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves, at the delay suspension point. Reading before the first delay fills the panel at
    // once instead of after two seconds.
    LaunchedEffect(Unit) {
        while (true) {
            logText = DiagnosticsLog.readRecentLog()
            delay(LOG_POLL_MILLIS)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item { Spacer(Modifier.height(4.dp)) }
            item {
                SectionHeader("Diagnostics")
                Button(onClick = onDiagnosticsClick, modifier = Modifier.fillMaxWidth()) {
                    Text("Export diagnostics report")
                }
            }
            item { Spacer(Modifier.height(4.dp)) }
            // Receives the same logText snapshot that the log panel below renders, so both update
            // on the same poll.
            item { DebugStateItemContent(state, viewModel, context, clipboard, logText) }
            item { Spacer(Modifier.height(4.dp)) }
            item { RuntimeSettingsSection(viewModel) }
            item { Spacer(Modifier.height(4.dp)) }
            item {
                // The toggle's state is hoisted: this screen keeps no copy of showSyncCount and
                // only forwards changes to onShowSyncCountChange.
                DevOnlySettingRow(
                    title = "Show affected-album count on sync pill",
                    description = "Devices with no common album always show an amber dot; turning " +
                        "this on also shows how many albums the next sync would update — off for " +
                        "a calmer pill. Albums whose files are synced once can never need another " +
                        "update.",
                    checked = showSyncCount,
                    onCheckedChange = onShowSyncCountChange,
                )
            }
            // Worker rows are keyed by uniqueWorkName, and a lazy list throws on duplicate keys,
            // so names must be unique within state.workers.
            item { SectionHeader("workers") }

            // WorkManager entries.
            items(state.workers, key = { it.uniqueWorkName }) { worker ->
                WorkerRow(
                    worker = worker,
                    onRunNow = { viewModel.runWorkerNow(worker) },
                )
            }
            // The placeholder follows an empty items call, so it lands directly under the workers
            // header.
            if (state.workers.isEmpty()) {
                item { EmptyLine("no worker has run yet") }
            }

            // The device block and the peers header share one item, so they always scroll
            // together; a null fingerprint shows "no identity yet".
            item {
                SectionHeader("device")
                KeyValueRow("own fingerprint", state.ownFingerprintShort ?: "no identity yet")
                SectionHeader("peers")
            }

            // One row per peer; probe results are looked up by peer id.
            items(state.peers, key = { "peer-${it.id}" }) { peer ->
                PeerRow(
                    peer = peer,
                    probe = state.probes[peer.id],
                    onForgetLan = { viewModel.forgetLanEndpoint(peer) },
                )
            }
            if (state.peers.isEmpty()) {
                item { EmptyLine("no paired device") }
            }

            // The whole section, header included, is emitted only when orphans exist; keys use
            // peerId, so each peerId may appear at most once.
            if (state.orphanTransfers.isNotEmpty()) {
                item { SectionHeader("orphan partials (no matching DB row)") }
                items(state.orphanTransfers, key = { "orphan-${it.peerId}" }) { item ->
                    Mono(
                        "peer=${item.peerId}",
                        dim = true,
                    )
                    // BucketRow prints "transfers: none" for an empty bucket list, so an orphan
                    // with no buckets still shows a line.
                    BucketRow(item.buckets)
                }
            }

            // The count in the header is the size of the same list rendered below; keys use
            // fingerprintShort, so two entries with equal short fingerprints would clash.
            item { SectionHeader("removed peers (${state.removedPeers.size} recent)") }
            items(state.removedPeers, key = { "removed-${it.fingerprintShort}" }) { removed ->
                Mono(
                    "fp=${removed.fingerprintShort}  ${removed.displayName ?: "—"}  " +
                        "(removed ${removed.removedRelative})",
                    dim = true,
                )
            }
            if (state.removedPeers.isEmpty()) {
                item { EmptyLine("none") }
            }

            // Unlike the other lists, invites have no placeholder, so an empty list shows only the
            // header reading "(0 recent)".
            item { SectionHeader("invites (${state.invites.size} recent)") }
            items(state.invites, key = { "invite-${it.id}" }) { invite ->
                Mono(
                    "id=${invite.id}  ${invite.bucket}  ${invite.label ?: "none"}  " +
                        "(expires ${invite.expiresRelative})",
                    dim = true,
                )
            }

            item { SectionHeader("albums with progress (${state.albums.size})") }
            items(state.albums, key = { "album-${it.id}" }) { album ->
                Mono(formatAlbum(album), dim = true)
            }
            if (state.albums.isEmpty()) {
                item { EmptyLine("no album ever synced") }
            }

            // Live tail of the diagnostics log.
            item { Spacer(Modifier.height(10.dp)) }
            // Chips are built from every non-blank line of the buffer, while the panel shows only
            // the last LOG_TAIL_LINES. A chip can therefore name a tag whose lines all lie before
            // the tail, and choosing it yields an empty panel.
            item {
                SectionHeader("recent log")
                val lines = logText.lines().filter { it.isNotBlank() }
                // Each line's tag is the one after its level ("L/tag:"); blank lines are excluded.
                val tags = logTags(lines)
                // Only tags present in the current buffer are offered; a stale selection shows an
                // empty panel until another chip is tapped.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                ) {
                    TagChip(
                        label = "all",
                        selected = tagFilter == null,
                        onClick = { tagFilter = null },
                    )
                    tags.forEach { tag ->
                        TagChip(
                            label = tag,
                            selected = tagFilter == tag,
                            onClick = { tagFilter = tag },
                        )
                    }
                }
                // Copies the full raw logText, blank lines included, and ignores both the tag
                // filter and the tail limit.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(logText))
                }) { Text("Copy log") }
            }
            item {
                // Trimming happens before filtering. With 1000 lines where every "net" line is
                // among the first 700, the "net" filter shows nothing.
                val lines = logText.lines().filter { it.isNotBlank() }.takeLast(LOG_TAIL_LINES)
                // Matching is by each line's exact tag; untagged continuation lines follow the line
                // before them.
                val filtered = filterLogLines(lines, tagFilter)
                val logState = rememberLazyListState()
                // Runs again only when the filtered line count changes, then jumps to the last
                // line. A poll that leaves the count the same does not rescroll.
                androidx.compose.runtime.LaunchedEffect(filtered.size) {
                    if (filtered.isNotEmpty()) logState.scrollToItem(filtered.size - 1)
                }
                // The fixed 240dp height bounds the nested LazyColumn; a vertically scrolling lazy
                // list inside another one needs a bounded height or it throws.
                androidx.compose.material3.OutlinedCard(modifier = Modifier.fillMaxWidth().height(240.dp)) {
                    // The same message appears both when the log is empty and when the chosen tag
                    // matches no line in the tail.
                    if (filtered.isEmpty()) {
                        EmptyLine("no diagnostics recorded yet")
                    } else {
                        LazyColumn(
                            state = logState,
                            modifier = Modifier.fillMaxSize().padding(8.dp),
                        ) {
                            // Items have no key, so lines are identified by position.
                            items(filtered) { line -> Mono(line, dim = true, size = 9) }
                        }
                    }
                }
            }
        }
    }
}

/** One peer in the map, with its per-(peer, transfer_state) row tallies and last backend error. */
@Composable
internal fun PeerRow(
    peer: DebugPeerUi,
    probe: PeerProbeUi?,
    onForgetLan: () -> Unit,
) {
    // The title line appends "(self)" for the own device, and every row ends with a divider.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Mono(
            "#${peer.id} ${peer.displayName}${if (peer.isSelf) "  (self)" else ""}",
            weight = FontWeight.Bold,
        )
        Mono("fp=${peer.fingerprintShort}  seen ${peer.lastSeenRelative}", dim = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Mono("lan=${peer.lanEndpoint ?: "none cached"}", modifier = Modifier.weight(1f), dim = true)
            // Only other peers with a cached endpoint get the button; the self row never offers
            // it.
            if (!peer.isSelf && peer.lanEndpoint != null) {
                TextButton(onClick = onForgetLan) { Text("forget LAN") }
            }
        }
        BucketRow(peer.buckets)
        if (probe != null) {
            // A probe counts as ok only when it is Done and reachable. Only a Done, unreachable
            // probe is drawn in the error colour; any other probe state keeps the default colour.
            val ok = probe is PeerProbeUi.Done && probe.reachable
            Mono(
                "probe: ${formatProbe(probe)}",
                color = if (probe is PeerProbeUi.Done && !ok) MaterialTheme.colorScheme.error else null,
            )
        }
        // Nothing is drawn when latestFailure is null.
        peer.latestFailure?.let { Mono("last error: $it", color = MaterialTheme.colorScheme.error) }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Compact `state=count` buckets for one peer. FAILED rows additionally show their highest
 * `attempt_count`.
 */
@Composable
internal fun BucketRow(buckets: List<TransferBucketUi>) {
    // Returning early means an empty list renders one dim line and never reaches the joining
    // below.
    if (buckets.isEmpty()) {
        Mono("transfers: none", dim = true)
        return
    }
    val text = buckets.joinToString("  ") { bucket ->
        val attempts = when (bucket.state) {
            TransferState.FAILED -> "/${bucket.maxAttemptCount}att"
            else -> ""
        }
        "${bucket.state.name}=${bucket.count}$attempts"
    }
    // A single FAILED bucket turns the whole line to the error colour.
    val hasFailed = buckets.any { it.state == TransferState.FAILED }
    Mono(text, color = if (hasFailed) MaterialTheme.colorScheme.error else null)
}

/**
 * Shows one WorkManager entry as its label, its state with an optional retry count, and a run-now
 * button.
 */
@Composable
internal fun WorkerRow(
    worker: DebugWorkerStatus,
    onRunNow: () -> Unit,
) {
    val state = worker.state
    // The suffix appears only when runAttemptCount is non-null and above zero. For example, 3
    // gives "  retries=3", while null or 0 gives an empty string.
    val attempts = worker.runAttemptCount?.takeIf { it > 0 }?.let { "  retries=$it" } ?: ""
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Mono(worker.label, modifier = Modifier.weight(1f))
        Mono(
            "$state$attempts",
            weight = FontWeight.Bold,
        )
        // The button is shown whatever the worker's state.
        TextButton(onClick = onRunNow) { Text("run now") }
    }
}

/** One diagnostic value line: key on the left, bold monospace value on the right. */
@Composable
internal fun KeyValueRow(key: String, value: String) {
    // The key takes the remaining width after the value is measured at its natural width, so a
    // long value squeezes the key.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Mono(key, modifier = Modifier.weight(1f))
        Mono(value, weight = FontWeight.Bold)
    }
}

/**
 * Section titles use the primary colour, with 16dp top padding to separate sections inside the
 * flat list.
 */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 16.dp, bottom = 2.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Placeholder for empty sections, drawn dim so it reads apart from real data.
 */
@Composable
internal fun EmptyLine(text: String) {
    Mono(text, dim = true)
}

@Composable
internal fun TagChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selection is decided entirely by the caller; the chip holds no state of its own.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 11.sp) },
        colors = FilterChipDefaults.filterChipColors(),
    )
}

/** Monospace debug text; [dim] draws it in the secondary (grey) colour. */
@Composable
private fun Mono(
    text: String,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    weight: FontWeight = FontWeight.Normal,
    size: Int = 11,
    color: Color? = null,
) {
    // An explicit colour wins over dim. For example, the error colour with dim = true still draws
    // in the error colour.
    Text(
        text = text,
        modifier = modifier,
        color = color
            ?: if (dim) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = FontFamily.Monospace,
    )
}
