package com.altalin.service

/**
 * Track which networks are currently active and report edges in that active set.
 *
 * The important boundary is the first active network becoming available and the last active
 * network being lost. Repeated callbacks for the same network do not produce another edge.
 */
class ActiveNetworkTracker<T : Any> {
    private val lock = Any()
    private val active = mutableSetOf<T>()

    /**
     * Records [network] as active and returns true only when it is the first active network.
     */
    fun onAvailable(network: T): Boolean = synchronized(lock) {
        val wasEmpty = active.isEmpty()
        // Re-adding a network already present changes nothing, so repeated callbacks return false.
        active.add(network)
        wasEmpty
    }

    /**
     * Removes [network] and returns true only when no active networks remain.
     */
    fun onLost(network: T): Boolean = synchronized(lock) {
        // Losing an unknown network still returns true whenever the set is empty.
        active.remove(network)
        active.isEmpty()
    }
}
