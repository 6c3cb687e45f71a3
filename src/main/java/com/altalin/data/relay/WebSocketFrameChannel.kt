package com.altalin.data.relay

import com.altalin.pairing.FrameChannel
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.IOException

/**
 * A [FrameChannel] over a relay-transport [BinaryChannel]: reads buffer across whole inbound
 * binary messages so [readFully] can be served by arbitrary-length reads (including partial
 * header reads) without losing residual bytes.
 */
internal class WebSocketFrameChannel(private val channel: BinaryChannel) : FrameChannel {
    /**
     * Bytes left over from the last message persist across readFully calls; everything from offset
     * on is still unread.
     */
    private var buffer: ByteArray = EMPTY
    private var offset = 0

    override suspend fun writeFully(bytes: ByteArray) {
        channel.sendBinary(bytes)
    }

    override suspend fun readFully(dst: ByteArray) {
        var written = 0
        while (written < dst.size) {
            // The current message is used up, so fetch the next one. An empty message just loops
            // again.
            if (offset >= buffer.size) {
                buffer = channel.receiveBinary()
                    ?: throw IOException("Relay channel closed before ${dst.size} bytes read")
                offset = 0
                continue
            }
            // For example, with 10 bytes left and 4 still needed, take 4 and leave 6 for the next
            // read.
            val take = minOf(buffer.size - offset, dst.size - written)
            buffer.copyInto(dst, destinationOffset = written, startIndex = offset, endIndex = offset + take)
            offset += take
            written += take
        }
    }

    override suspend fun close() {
        channel.close()
    }

    private companion object {
        val EMPTY = ByteArray(0)
    }
}

/**
 * Reads the next incoming frame and returns its text. Returns null when the channel is closed or
 * the frame is not a text frame.
 */
internal suspend fun DefaultClientWebSocketSession.nextTextMessage(): String? =
    when (val frame = incoming.receiveCatching().getOrNull()) {
        is Frame.Text -> frame.readText()
        else -> null
    }

/** Closes the session and ignores any failure while doing so. */
internal suspend fun DefaultClientWebSocketSession.closeQuietly() {
    // runCatching also catches CancellationException, so cancellation during close is swallowed
    // too rather than rethrown.
    runCatching { close() }
}
