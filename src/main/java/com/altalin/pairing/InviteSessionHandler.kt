package com.altalin.pairing

/**
 * Supplies the handler that runs the invite flow over a [PairingTransport]
 * while an invite is active.
 */
interface InviteSessionHandler {
    /**
     * Returns null when no invite is active.
     */
    suspend fun handlerIfActive(): (suspend (PairingTransport) -> PairingOutcome)?
}
