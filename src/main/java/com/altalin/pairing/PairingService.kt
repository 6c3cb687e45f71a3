package com.altalin.pairing

import java.net.SocketException

/**
 * Pairing flow façade for introducing two devices to each other through
 * a short-lived handshake.
 *
 *  - [startShowing]: the user has a QR on their screen; the peer scans it.
 *  - [pairByScanning]: the user has scanned someone else's QR payload.
 *  - [joinByInvite]: the user has a decoded [PairingPayload].
 */
interface PairingService {

    /**
     * Opens a pairing window for [selfDisplayName], optionally tied to
     * [groupId], and returns a [ShowerHandle] for it.
     */
    @Throws(SocketException::class)
    suspend fun startShowing(selfDisplayName: String, groupId: Long? = null): ShowerHandle

    /**
     * Pairs with a peer whose raw QR string [rawQr] we just scanned.
     */
    suspend fun pairByScanning(selfDisplayName: String, rawQr: String): PairingOutcome

    /**
     * Pairs with a peer using a full [PairingPayload], which carries the
     * optional LAN host:port and the pairing token.
     */
    suspend fun joinByInvite(selfDisplayName: String, payload: PairingPayload): PairingOutcome
}
