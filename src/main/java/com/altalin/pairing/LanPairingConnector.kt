package com.altalin.pairing

/**
 * Seam over raw TCP connection establishment + framing for LAN pairing.
 *
 * Production implementation: [KtorLanPairingConnector] — opens a real Ktor TCP
 * socket.
 */
interface LanPairingConnector {
    /**
     * Opens a TCP connection to [host]:[port], completing within [timeoutMs] ms.
     * Returns a [FrameChannel] on success or `null` if:
     *   - the connection cannot be established (refused, no route, DNS failure)
     *   - the connection attempt times out
     */
    suspend fun connect(host: String, port: Int, timeoutMs: Long): FrameChannel?
}
