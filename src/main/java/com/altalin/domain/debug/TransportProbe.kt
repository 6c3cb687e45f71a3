/*
 * One probe result: which transport, whether it was reachable, and elapsed milliseconds.
 */
package com.altalin.domain.debug

data class TransportProbe(
    val transport: DebugTransport,
    val reachable: Boolean,
    val elapsedMs: Long,
)
