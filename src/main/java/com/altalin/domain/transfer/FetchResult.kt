package com.altalin.domain.transfer

/**
 * Outcome of one original-fetch request.
 */
sealed interface FetchResult {
    /** The original arrived. */
    data object Received : FetchResult

    /** The request was accepted by the peer, which will send the original. */
    data object Requested : FetchResult

    /** The peer could not be reached right now. */
    data object Unreachable : FetchResult

    /** This attempt failed for the carried reason. */
    data class Failed(val reason: String) : FetchResult
}
