package com.altalin.ui.family

import java.time.Duration
import java.time.Instant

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
