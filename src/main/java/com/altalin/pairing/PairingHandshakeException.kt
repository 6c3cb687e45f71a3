package com.altalin.pairing

/** Signals a failed pairing handshake; [message] describes the failure. */
class PairingHandshakeException(message: String) : Exception(message)
