package com.altalin.data.transfer

/**
 * What a single pass through the receive pipeline did.
 */
sealed interface ReceiveOutcome {
    /** An item arrived and was indexed. */
    data class Received(val mediaItemId: Long) : ReceiveOutcome

    /** An original was queued; carries its content hash. */
    data class OriginalQueued(val originalContentHash: String) : ReceiveOutcome

    /** A pulled payload was queued for the album identified by [albumSyncKey]. */
    data class PullQueued(val albumSyncKey: String) : ReceiveOutcome

    /** A payload was refused; carries the album sync key when it is known. */
    data class Refused(val albumSyncKey: String?) : ReceiveOutcome

    /** A payload arrived but could not be used, for the given [reason]. */
    data class Rejected(val reason: String) : ReceiveOutcome
}
