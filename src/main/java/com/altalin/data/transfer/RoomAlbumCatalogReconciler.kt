package com.altalin.data.transfer

import com.altalin.data.local.dao.AlbumDao
import com.altalin.domain.transfer.AlbumCatalogEntry
import java.time.Clock
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Room-backed [AlbumCatalogReconciler]: an entry is pullable only when no
 * local row has its `syncKey`. Guarded by an in-memory cooldown registry so
 * one album id is never re-claimed within [MIN_PULL_INTERVAL].
 *
 * The registry is process-local: app startup counts as "never pulled".
 * Entries are pruned once expired.
 */
@Singleton
class RoomAlbumCatalogReconciler @Inject constructor(
    private val albumDao: AlbumDao,
    private val clock: Clock,
) : AlbumCatalogReconciler {

    /** syncKey -> instant it was last claimed for pulling. Mutated under [gate]. */
    private val lastPullClaimedAt = HashMap<String, Instant>()

    /**
     * Only the first entry per syncKey counts, and keys already stored locally are never returned.
     * At most MAX_PULLS_PER_EXCHANGE keys come back, in input order.
     */
    override suspend fun selectPullable(entries: List<AlbumCatalogEntry>): List<String> {
        if (entries.isEmpty()) return emptyList()
        // Room query first, outside the gate.
        val missing = entries
            .distinctBy { it.syncKey }
            .filter { entry -> albumDao.getBySyncKey(entry.syncKey) == null }
            .map { it.syncKey }
        // When nothing is missing, the lock is not taken and no claim is stamped.
        if (missing.isEmpty()) return emptyList()
        // The cooldown check + claim are one atomic section.
        return gate.withLock {
            // Read inside the lock so pruning and the stamps share one instant.
            val now = Instant.now(clock)
            // Prune expired claims.
            lastPullClaimedAt.entries.removeAll { (_, at) ->
                Duration.between(at, now) >= MIN_PULL_INTERVAL
            }
            // A key passes only while its cooldown is absent, and a claimed
            // key is stamped into the map immediately.
            val pullKeys = ArrayList<String>(missing.size.coerceAtMost(MAX_PULLS_PER_EXCHANGE))
            for (syncKey in missing) {
                // Example: 20 missing keys, none in cooldown, gives the first 16 claimed. The
                // other 4 stay unstamped, so a later call can return them.
                if (pullKeys.size >= MAX_PULLS_PER_EXCHANGE) break
                // A key still in cooldown is skipped without counting toward the cap.
                if (syncKey in lastPullClaimedAt) continue
                lastPullClaimedAt[syncKey] = now
                pullKeys += syncKey
            }
            pullKeys
        }
    }

    override suspend fun applyRenames(entries: List<AlbumCatalogEntry>) {
        // Claimed timestamps from the future are clamped to now.
        val now = Instant.now(clock)
        // Only the first entry per syncKey is applied; later duplicates are ignored.
        for (entry in entries.distinctBy { it.syncKey }) {
            val claimedUpdatedAt = Instant.ofEpochMilli(entry.updatedAtEpochMillis)
                .coerceAtMost(now)
            albumDao.updateNameIfNewer(entry.syncKey, entry.name, claimedUpdatedAt)
        }
    }

    companion object {
        /** Per-key re-pull cooldown. */
        val MIN_PULL_INTERVAL: Duration = Duration.ofMinutes(30)

        /** Hard cap on album pulls one exchange may trigger. */
        const val MAX_PULLS_PER_EXCHANGE = 16
    }

    /** Serializes the claim section of [selectPullable]. */
    private val gate = Mutex()
}
