package com.altalin.pairing

/**
 * Open the relay [FrameChannel] for the given [fingerprint] via the wired
 * relay channel opener.
 */
internal suspend fun PairingServiceImpl.openRelayChannel(fingerprint: String): FrameChannel? =
    relayChannelOpener.open(fingerprint, true)
