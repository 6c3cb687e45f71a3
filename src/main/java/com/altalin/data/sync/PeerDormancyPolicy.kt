package com.altalin.data.sync

/**
 * Policy for whether a sync peer counts as *dormant*.
 */
object PeerDormancyPolicy {
    /**
     * How long a peer must be absent before it counts as dormant.
     */
    const val DORMANT_AFTER_MS: Long = 7 * 24 * 60 * 60 * 1000L  // 1 week.
}
