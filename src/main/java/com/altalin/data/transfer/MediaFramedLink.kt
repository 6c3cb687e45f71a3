package com.altalin.data.transfer

import com.altalin.pairing.FrameChannel
import java.io.IOException

/**
 * Media-protocol framing over a raw [FrameChannel] (LAN TCP or relay pipe): each frame is a
 * 4-byte big-endian length followed by the frame bytes, like the pairing FramedTransport, with a
 * larger limit so a CHUNK frame (1 + 4 + 24 + 16 + 65536 bytes) fits.
 */
class MediaFramedLink(
    private val channel: FrameChannel,
    private val maxFrameBytes: Int = MAX_FRAME_BYTES,
) {
    suspend fun send(frame: ByteArray) {
        if (frame.size > maxFrameBytes) throw MediaTransferException("Frame too large: ${frame.size} > $maxFrameBytes")
        channel.writeFully(TransferBytes.intToBytes(frame.size))
        channel.writeFully(frame)
    }

    /**
     * Returns the next frame, or null when the peer closed the connection before a frame header.
     */
    suspend fun receive(): ByteArray? {
        val hdr = ByteArray(HEADER_BYTES)
        try {
            channel.readFully(hdr)
        } catch (e: IOException) {
            return null
        }
        val len = TransferBytes.bytesToInt(hdr, 0)
        // The length comes from the peer, so it is bounded before the body is allocated.
        if (len <= 0 || len > maxFrameBytes) throw MediaTransferException("Bad frame length: $len")
        val body = ByteArray(len)
        channel.readFully(body)
        return body
    }

    suspend fun close() {
        channel.close()
    }

    private companion object {
        const val HEADER_BYTES = 4
        const val MAX_FRAME_BYTES = 4 * 1024 * 1024
    }
}
