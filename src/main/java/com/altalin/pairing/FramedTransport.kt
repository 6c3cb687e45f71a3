/*
 * Frames byte messages over a FrameChannel by writing a 4-byte big-endian length header before
 * each body, then reading them back by decoding that header and reading exactly that many bytes.
 * Both directions reject sizes above maxFrameBytes, and read failures become
 * PairingHandshakeException.
 */
package com.altalin.pairing

/**
 * Wraps a raw duplex byte channel with 4-byte big-endian length-prefix framing.
 */
class FramedTransport(
    private val channel: FrameChannel,
    private val maxFrameBytes: Int = 64 * 1024,
) : PairingTransport {

    override suspend fun send(frame: ByteArray) {
        if (frame.size > maxFrameBytes) throw PairingHandshakeException("Frame too large: ${frame.size} > $maxFrameBytes")
        // Example: a 300-byte frame gets the header 00 00 01 2C.
        val header = byteArrayOf(
            ((frame.size ushr 24) and 0xFF).toByte(),
            ((frame.size ushr 16) and 0xFF).toByte(),
            ((frame.size ushr 8) and 0xFF).toByte(),
            (frame.size and 0xFF).toByte(),
        )
        channel.writeFully(header)
        channel.writeFully(frame)
    }

    override suspend fun receive(): ByteArray {
        val hdr = ByteArray(HEADER_BYTES)
        // Cancellation is rethrown unchanged so that coroutine cancellation is not reported as a
        // handshake failure.
        try {
            channel.readFully(hdr)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PairingHandshakeException("Failed to read frame header: ${e.message}")
        }
        val len = ((hdr[0].toInt() and 0xFF) shl 24) or
            ((hdr[1].toInt() and 0xFF) shl 16) or
            ((hdr[2].toInt() and 0xFF) shl 8) or
            (hdr[3].toInt() and 0xFF)
        // A header with its top bit set decodes to a negative Int, so this check also rejects it;
        // zero-length frames are rejected too.
        if (len <= 0 || len > maxFrameBytes) throw PairingHandshakeException("Bad frame length: $len")
        // The body is allocated only after the length check, so a header can never cause an
        // allocation beyond maxFrameBytes.
        val body = ByteArray(len)
        try {
            channel.readFully(body)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PairingHandshakeException("Failed to read frame body: ${e.message}")
        }
        return body
    }

    private companion object {
        const val HEADER_BYTES = 4
    }
}
