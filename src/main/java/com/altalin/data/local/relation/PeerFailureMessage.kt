/*
 * Pairs a peer id with an error message recorded for that peer.
 */
package com.altalin.data.local.relation

data class PeerFailureMessage(
    val peerId: Long,
    val errorMessage: String,
)
