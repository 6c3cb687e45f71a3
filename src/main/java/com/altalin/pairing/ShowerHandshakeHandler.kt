/*
 * Wraps the shower-side handshake as a callable for a relay-delivered transport. It runs the
 * handshake with the session's token, name and group, then completes the shared result and also
 * returns the outcome to its caller.
 */
package com.altalin.pairing

import kotlinx.coroutines.CompletableDeferred

/**
 * Builds the [PairingSessionRegistry] handler that runs the shower-side leg
 * over a relay-received transport and completes the QR path's result.
 */
internal class ShowerHandshakeHandler(
    private val impl: PairingServiceImpl,
    private val token: ByteArray?,
    private val selfDisplayName: String,
    private val groupId: Long?,
    private val logInfo: (String) -> Unit,
    private val logWarn: (String, Throwable?) -> Unit,
    private val result: CompletableDeferred<PairingOutcome>,
) {
    suspend operator fun invoke(transport: PairingTransport): PairingOutcome {
        logInfo("startShowing: relay-routed handshake attempt starting")
        val outcome = impl.runShowerHandshake(
            transport = transport,
            issuedToken = token!!,
            selfDisplayName = selfDisplayName,
            groupId = groupId,
            logInfo = logInfo,
            logWarn = logWarn,
        )
        logInfo("startShowing: relay-routed handshake outcome=$outcome")
        // If the LAN leg completed the result first, this call has no effect, but the outcome is
        // still returned.
        result.complete(outcome)
        return outcome
    }
}
