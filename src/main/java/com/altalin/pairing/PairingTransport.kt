package com.altalin.pairing

/**
 * Framed message I/O beneath the pairing handshake. One handshake frame per
 * call.
 */
interface PairingTransport {
    /**
     * Declared for Java callers; Kotlin itself does not enforce checked exceptions.
     */
    @Throws(PairingHandshakeException::class)
    suspend fun send(frame: ByteArray)

    @Throws(PairingHandshakeException::class)
    suspend fun receive(): ByteArray
}
