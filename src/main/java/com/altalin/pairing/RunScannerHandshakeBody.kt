/*
 * Runs the scanner-side handshake with this device's key pair, introducible known peers and self
 * profile, then persists its outcome.
 */
package com.altalin.pairing

/**
 * Run the scanner-side handshake and persist the result.
 */
internal suspend fun PairingServiceImpl.runScannerHandshakeBody(
    transport: PairingTransport,
    selfDisplayName: String,
    payload: PairingPayload,
): PairingOutcome.Success {
    val scannerOutcome = handshake.runAsScanner(
        transport,
        identity.publicKey(),
        identity.privateKey(),
        selfDisplayName,
        payload,
        repository.knownPeersForIntroduction(),
        repository.selfProfile(),
    )
    // The returned Success comes from the persister, not the raw handshake outcome.
    return persister.persist(scannerOutcome)
}
