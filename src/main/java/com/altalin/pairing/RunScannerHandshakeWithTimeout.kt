package com.altalin.pairing

import kotlinx.coroutines.withTimeout

/**
 * Run the scanner-side handshake under a hard timeout and persist the result.
 */
internal suspend fun PairingServiceImpl.runScannerHandshakeWithTimeout(
    timeoutMs: Long,
    transport: PairingTransport,
    selfDisplayName: String,
    payload: PairingPayload,
): PairingOutcome.Success = withTimeout(timeoutMs) {
    // On expiry withTimeout cancels this body, persistence included, and throws
    // TimeoutCancellationException.
    runScannerHandshakeBody(transport, selfDisplayName, payload)
}
