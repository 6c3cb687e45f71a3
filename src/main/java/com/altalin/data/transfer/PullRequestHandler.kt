package com.altalin.data.transfer

/** Called when a pull-request frame arrives from a peer. */
interface PullRequestHandler {
    /**
     * Declared suspend so implementations may do I/O before returning.
     */
    suspend fun onPullRequest(albumSyncKey: String, requesterPeerId: Long)
}
