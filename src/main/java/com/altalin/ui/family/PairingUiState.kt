package com.altalin.ui.family

import com.altalin.pairing.PairingError

/**
 * Discrete UI states for the QR pairing flows.
 */
sealed interface PairingUiState {
    /** Nothing in progress. */
    data object Idle : PairingUiState

    /** Connection in progress. */
    data object Connecting : PairingUiState

    /** Displaying the QR. */
    data class Showing(val qrText: String) : PairingUiState

    /** Scanning for a QR. */
    data object Scanning : PairingUiState

    /** Joining a pairing started by [inviterName]. */
    data class Joining(val inviterName: String) : PairingUiState

    /** Pairing finished. */
    data class Success(val displayName: String) : PairingUiState

    /**
     * Pairing failed. [isInviteJoin] marks a failure while joining an invite.
     */
    data class Failed(
        val error: PairingError,
        val isInviteJoin: Boolean = false,
    ) : PairingUiState
}
