package com.altalin.data.local.entity

/** Lifecycle of a request for a media item's original. */
enum class OriginalRequestState {
    /**
     * Initial state; new OriginalRequest rows start here by default.
     */
    QUEUED,

    REQUESTING,

    RECEIVED,

    FAILED,
}
