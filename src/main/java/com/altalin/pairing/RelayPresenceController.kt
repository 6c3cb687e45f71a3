package com.altalin.pairing

/**
 * The shower's relay-presence surface, as the pairing orchestrator needs it.
 */
interface RelayPresenceController {
    /** Start (or no-op if already running) the presence on the relay. */
    fun ensureStarted()

    /** Suspend until this device is online on the relay, or [timeoutMs] elapses.
     *  Returns false on timeout. */
    suspend fun awaitOnline(timeoutMs: Long): Boolean
}
