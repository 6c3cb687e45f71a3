package com.altalin.pairing

/**
 * Outcome of a pairing attempt: either a success carrying the new peer's id,
 * or a failure with the [PairingError] that aborted the handshake.
 */
sealed interface PairingOutcome {
    /** Pairing completed. */
    data class Success(val peerId: Long, val displayName: String) : PairingOutcome

    /** Pairing aborted. See [error] for the reason. */
    data class Failure(val error: PairingError) : PairingOutcome
}
