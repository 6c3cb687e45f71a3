package com.altalin.domain.transfer

/** Result of sending one asset to one peer. */
sealed interface SendOutcome {
    data object Acked : SendOutcome
    /** Peer refused the asset. */
    data class Declined(val reason: String) : SendOutcome
    /** Sending failed; [transportError] marks a transport-level failure. */
    data class Failed(val reason: String, val transportError: Boolean = false) : SendOutcome

    companion object {
        /**
         * Failed outcomes built with this reason and the same transportError value compare equal,
         * being data classes.
         */
        const val PEER_UNREACHABLE_REASON = "Peer not reachable"
    }
}
